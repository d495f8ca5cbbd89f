/*
 * Shared base for row comparators that holds a flag array and a sort direction. isIdentical tells
 * whether a given flag array and direction match the stored ones. The compare overloads order
 * values ascending for SWT.UP and descending for any other direction.
 */
package com.adobe.flash.profiler.util;

import org.eclipse.swt.SWT;

public abstract class ComparatorBase implements IRowDataComparator
{
	private boolean[] flags;
	protected int direction; // SWT.UP or SWT.DOWN
	
	public ComparatorBase(boolean[] flags, int direction)
	{
		this.flags = flags;	
		this.direction = direction;
	}
	
	@Override
	public boolean isIdentical(boolean[] flags, int direction)
	{
		if (this.direction != direction)
		{
			return false;
		}
		// A null array and a non-null array differ, two nulls match, and two arrays match only
		// with equal length and equal elements.
		if ((this.flags == null) && (flags != null))
		{
			return false;
		}
		if ((this.flags != null) && (flags == null))
		{
			return false;
		}
		if ((this.flags == null) && (flags == null))
		{
			return true;
		}
		if (this.flags.length != flags.length)
		{
			return false;
		}
		int size = flags.length;
		for (int i = 0; i < size; i++)
		{
			if (this.flags[i] != flags[i])
			{
				return false;
			}
		}
		return true;
	}
	
	
	public int compare(String s1, String s2)
	{	
		return direction == SWT.UP ? s1.compareTo(s2) : s2.compareTo(s1);
	}

	public int compare(int i1, int i2) 
	{
		return direction == SWT.UP ? i1 - i2 : i2 - i1;	
	}	

	public int compare(long i1, long i2) 
	{
		long result = direction == SWT.UP ? i1 - i2 : i2 - i1;
		// The long difference is reduced to -1, 0 or 1: under SWT.UP, comparing 3 with 7 gives -4
		// and so returns -1.
		if (result > 0L) return 1;
		if (result == 0L) return 0;
		
		return -1;
	}	

	public int compare(double d1, double d2) 
	{
		double result = direction == SWT.UP ? d1 - d2 : d2 - d1;
		// A NaN difference is neither greater than nor equal to zero, so it falls through to -1.
		if (result > 0.0) return 1;
		if (result == 0.0) return 0;
		
		return -1;		
	}	
}
