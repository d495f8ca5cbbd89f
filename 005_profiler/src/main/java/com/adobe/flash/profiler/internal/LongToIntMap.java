/*
 * Maps long keys to primitive int values with the same sorted parallel-array layout and binary
 * search as LongMap. Where LongMap returns null, get, remove, put and getNextAdjacent return -1.
 */
package com.adobe.flash.profiler.internal;

public class LongToIntMap {

	private long[] keys;
	private int[] values;
	private int size;
	
	public LongToIntMap() {
		this(10);
	}
	
	public LongToIntMap(int capacity) {
		keys = new long[capacity];
		values = new int[capacity];
	}
	
	/**
	 * Returns the index on a hit, else -(insertion point + 1). This is correct only while the
	 * first size keys stay in ascending order.
	 */
	private int find(long k) {
		int lo = 0;
		int hi = size - 1;
		while (lo <= hi) {
			int i = (lo + hi) / 2;
			long m = keys[i];
			if (k > m)
				lo = i + 1;
			else if (k < m)
				hi = i - 1;
			else
				return i;
		}
		return -(lo + 1);
	}
	
	public int remove(long k) {
		int old = -1;
		int i = find(k);
		if(i >= 0) {
			old = values[i];
		    System.arraycopy(keys, i+1, keys, i, size - i - 1);
		    System.arraycopy(values, i+1, values, i, size - i - 1);
			--size;
		}
		return old;
	}
	
	public void clear() {
		size = 0;
	}
	
	public long put(long k, int v) {
		// An ascending key is appended directly, with no search or shift.
		if(size == 0 || k > keys[size - 1]) {
			if(size == keys.length) grow();
			keys[size] = k;
			values[size] = v;
			++size;
			return -1;
		} else {
			int i = find(k);
			if(i >= 0) {
				int old = values[i];
			    values[i] = v;
				return old;
			} else {
			    // Decodes the insertion point from find's negative result.
			    i = -i - 1;
			    if(size == keys.length) grow();
			    System.arraycopy(keys, i, keys, i + 1, size - i);
			    System.arraycopy(values, i, values, i + 1, size - i);
			    keys[i] = k;
			    values[i] = v;
			    ++size;
			    return -1;
			}
		}
	}
	
	private void grow() {
		long[] newkeys = new long[size * 2];
		System.arraycopy(keys, 0, newkeys, 0, size);
		keys = newkeys;

		int[] newvalues = new int[size * 2];
		System.arraycopy(values, 0, newvalues, 0, size);
		values = newvalues;
	}
	
	public int get(long k) {
		int i = find(k);
		return i >= 0 ? values[i] : -1;
	}
	
	public boolean contains(long k) {
		if(find(k) >= 0) return true;
		return false;
	}
	
	/**
	 * Retrieve next element adjacent to the given key.
	 */
	public int getNextAdjacent(long k) {
		// Gives the value under the next larger stored key, or -1 when k is absent or is the last
		// key.
		int i = find(k);
		return (i >= 0 && i + 1 < size) ? values[i + 1] : -1;
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * ar must hold at least size elements; values come out in ascending key order.
	 */
	public long[] valuesToArray(long[] ar) {
		// Widen each int value; arraycopy cannot copy int[] into long[].
		for(int i = 0; i < size; i++) {
			ar[i] = values[i];
		}
		return ar;
	}
	
	public long[] keySetToArray() {
		long[] ar = new long[size()];
		System.arraycopy(keys, 0, ar, 0, size);
		return ar;
	}
	
}
