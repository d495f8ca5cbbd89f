/*
 * Keeps distinct longs in ascending order in a growable array; find binary-searches it, and add
 * and remove shift elements to keep the order.
 */
package com.adobe.flash.profiler.util;

public class LongSet
{
  private long[] keys;
  private int size;

  public LongSet()
  {
    this(10);
  }

  public LongSet(int capacity)
  {
    keys = new long[capacity];
  }

  private int find(long k)
  {
    int lo = 0;
    int hi = size - 1;
    while (lo <= hi)
    {
      int i = (lo + hi)/2;
      long m = keys[i];
      if (k > m)
      {
        lo = i+1;
      }
      else if (k < m)
      {
        hi = i-1;
      }
      else
      {
        return i;
      }
    }
    // On a miss this returns -(insertion point + 1), so it is negative even for point 0; e.g. keys
    // {3,7}, k=5 ends with lo=1 and returns -2.
    return -(lo+1);
  }

  public boolean remove(long k)
  {
    boolean result=false;
    int i = find(k);
    if (i >= 0)
    {
      result=true;
      System.arraycopy(keys, i+1, keys, i, size-i-1);
      size--;
    }
    return result;
  }

  public void clear()
  {
    // Keeps the array and its capacity; values past size are simply ignored.
    size=0;
  }

  public boolean add(long k)
  {
    boolean result=false;

    // A key above the current last one is appended with no search or shift.
    if (size==0 || k>keys[size-1])
    {
      if (size == keys.length)
        grow();
      keys[size]=k;
      size++;
      result=true;
    }
    else
    {
      int i = find(k);
      if (i<0)
      { // not found
        i=-i-1;   // <0 means it is a negative (encoded) insertion point.
        if (size == keys.length)
          grow();

        System.arraycopy(keys, i, keys, i+1, size-i);        
        keys[i]=k;
        size++;
        result=true;
      }
    }
    return result;
  }

  private void grow()
  {
    // Doubles the capacity, copying only the live entries.
    long[] newkeys = new long[size*2];
    System.arraycopy(keys, 0, newkeys, 0, size);
    keys = newkeys;
  }

  public boolean contains(long k)
  {
    if (find(k) >= 0)
      return true;
    return false;
  }

  public int size()
  {
    return size;
  }
}
