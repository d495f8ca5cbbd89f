/*
 * Maps long keys to object values with two parallel arrays kept sorted by key. Lookups are binary
 * searches, and iteration runs in ascending key order. Live entries fill indices 0 to size-1. put
 * appends when the new key is above the last key; otherwise it shifts the tail right to open a
 * slot, and remove shifts it back left.
 */
package com.adobe.flash.profiler.internal;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class LongMap {

	private long[] keys;
	private Object[] values;
	private int size;
	
	public LongMap() {
		this(10);
	}
	
	public LongMap(int capacity) {
		keys = new long[capacity];
		values = new Object[capacity];
	}
	
	public int capacity() {
		return keys.length;
	}
	
	/**
	 * Binary search over the first size keys. A hit returns the index; a miss returns -(insertion
	 * point + 1), which is always negative. Example: with keys {10, 20, 30}, find(25) ends with lo
	 * = 2 and returns -3.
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
	
	public Object remove(long k) {
		Object old = null;
		int i = find(k);
		if(i >= 0) {
			old = values[i];
		    // Shifts every entry after i one slot left, closing the gap so the sorted run stays
		    // contiguous.
		    System.arraycopy(keys, i+1, keys, i, size - i - 1);
		    System.arraycopy(values, i+1, values, i, size - i - 1);
			--size;
		}
		return old;
	}
	
	public void clear() {
		size = 0;
	}
	
	public Object put(long k, Object v) {
		// Keys arriving in ascending order take this path, and appending keeps the arrays sorted
		// without a search.
		if(size == 0 || k > keys[size - 1]) {
			if(size == keys.length) grow();
			keys[size] = k;
			values[size] = v;
			++size;
			return null;
		} else {
			int i = find(k);
			if(i >= 0) {
				Object old = values[i];
			    values[i] = v;
				return old;
			} else {
			    // Turns the negative find result back into the insertion index, e.g. -3 becomes 2.
			    i = -i - 1;
			    if(size == keys.length) grow();
			    // grow must run before this shift so the arrays have a free slot at index size.
			    System.arraycopy(keys, i, keys, i + 1, size - i);
			    System.arraycopy(values, i, values, i + 1, size - i);
			    keys[i] = k;
			    values[i] = v;
			    ++size;
			    return null;
			}
		}
	}
	
	private void grow() {
		// Runs only when size equals the array length, so doubling size doubles the capacity.
		long[] newkeys = new long[size * 2];
		System.arraycopy(keys, 0, newkeys, 0, size);
		keys = newkeys;

		Object[] newvalues = new Object[size * 2];
		System.arraycopy(values, 0, newvalues, 0, size);
		values = newvalues;
	}
	
	public Object get(long k) {
		int i = find(k);
		return i >= 0 ? values[i] : null;
	}
	
	public boolean contains(long k) {
		if(find(k) >= 0) return true;
		return false;
	}
	
	/**
	 * Retrieve next element adjacent to the given key.
	 */
	public Object getNextAdjacent(long k) {
		// Gives the value stored under the next larger key, or null when k is absent or is the
		// largest key.
		int i = find(k);
		return (i >= 0 && i + 1 < size) ? values[i + 1] : null;
	}
	
	public Iterator<Map.Entry<Long, Object>> iterator() {
		return new Iterator<Map.Entry<Long, Object>>() {
			private int i = 0;
			public boolean hasNext() {
				if(i < size) return true;
				return false;
			}
			public Map.Entry<Long,Object> next() {
				if(i >= size) throw new NoSuchElementException();
				// Each entry holds index j, so setValue writes through to the map's array.
				final int j = i++;
				return new Map.Entry<Long,Object>() {
					public Long getKey() { return new Long(keys[j]); }
					public Object getValue() { return values[j]; }
					public Object setValue(Object value) {
						Object old = values[j];
						values[j] = value;
						return old;
					}
				};
			}
			// Removes the entry last returned by next, which sits at index i-1, by shifting the
			// tail left over it.
			public void remove() {
			    System.arraycopy(keys, i, keys, i-1, size - i);
			    System.arraycopy(values, i, values, i-1, size - i);
			    --size;
			    // The following entry moved into the removed slot.
			    --i;
			}
		};
	}
	
	public int size() {
		return size;
	}
	
	public Object[] valuesToArray(Object[] ar) {
		// ar must hold at least size elements; values are copied in ascending key order.
		System.arraycopy(values, 0, ar, 0, size);
		return ar;
	}
	
	public long[] keySetToArray() {
		long[] ar = new long[size()];
		System.arraycopy(keys, 0, ar, 0, size);
		return ar;
	}
	
}
