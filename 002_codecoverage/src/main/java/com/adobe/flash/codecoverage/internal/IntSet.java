package com.adobe.flash.codecoverage.internal;

/**
 * A class for a sorted set of integers
 */
public class IntSet
{

	/**
	 * Sorted array of keys.
	 */
	private int[] keys;

	/**
	 * Number of slots used in the arrays
	 * 
	 * @see #keys
	 */
	private int size;

	/**
	 * Constructs a set with a 10 int capacity.
	 */
	public IntSet()
	{
		this(10);
	}

	/**
	 * Constructs a set containing no integers and with an initial capacity.
	 * 
	 * @param capacity
	 *            The initial capacity.
	 */
	public IntSet(int capacity)
	{
		keys = new int[capacity];
	}

	/**
	 * Find a key in the array
	 */
	private int find(int k)
	{
		int lo = 0;
		int hi = size - 1;
		while (lo <= hi)
		{
			int i = (lo + hi) / 2;
			int m = keys[i];
			if (k > m)
				lo = i + 1;
			else if (k < m)
				hi = i - 1;
			else
				return i;
		}
		// Negative result encodes the insertion point. For example, a key between keys[1] and
		// keys[2] gives -(2+1) = -3, and add recovers 2 as -(-3)-1.
		return -(lo + 1); // key not found. see Arrays.binarySearch()
	}

	/**
	 * Removes an integer from the set.
	 * 
	 * @return true if the integer was found, false if it was not.
	 */
	public boolean remove(int k)
	{
		boolean result = false;
		int i = find(k);
		if (i >= 0)
		{
			result = true;

			// remove the key from the array
			System.arraycopy(keys, i + 1, keys, i, size - i - 1);
			size--;
		}
		return result;
	}

	public void clear()
	{
		// Old values stay in the array but fall outside size, so find and add never read them.
		size = 0;
	}

	/**
	 * Adds an integer to the set. When adding an integer to a set, remember the
	 * mathematical meaning of a set, where no objects are ever added twice.
	 * 
	 * @return true if the integer was added to the set, false if the integer was already
	 *         contained in the set.
	 */
	public boolean add(int k)
	{
		boolean result = false;
		// Appending a key larger than the last one skips the binary search and the shift, keeping
		// ascending inserts O(1).
		if (size == 0 || k > keys[size - 1])
		{
			if (size == keys.length)
				grow();
			keys[size] = k;
			size++;
			result = true;
		}
		else
		{
			int i = find(k);
			if (i < 0)
			{
				i = -i - 1;

				// insert key in array
				if (size == keys.length)
					grow();
				// Shifts the tail right by one to open slot i; grow() has already ensured there is
				// room.
				System.arraycopy(keys, i, keys, i + 1, size - i);
				keys[i] = k;
				size++;

				result = true;
			}
		}
		return result;
	}

	/**
	 * Grows the key array by a factor of two.
	 */
	private void grow()
	{
		// Doubling from size, with a minimum of 1, so an IntSet(0) can still grow: 0 becomes 1,
		// then 2, then 4.
		int[] newkeys = new int[Math.max(size * 2, 1)];
		System.arraycopy(keys, 0, newkeys, 0, size);
		keys = newkeys;
	}

	/**
	 * Returns true if this set contains the specified integer.
	 * 
	 * @param k
	 *            The integer to query.
	 */
	public boolean contains(int k)
	{
		if (find(k) >= 0)
			return true;
		return false;
	}

	/**
	 * Returns the number of integers in this set.
	 */
	public int size()
	{
		return size;
	}
}
