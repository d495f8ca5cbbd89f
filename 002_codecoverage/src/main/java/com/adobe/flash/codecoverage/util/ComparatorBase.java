package com.adobe.flash.codecoverage.util;

/**
 * Provides the basis for a comparator.
 * 
 */
public abstract class ComparatorBase implements IRowDataComparator {

	/**
	 * Constructor takes two arguments:
	 * <ol>
	 * <li>An array of boolean flags for the columns.</li>
	 * <li>The direction of sorting (i.e. ascending or descending)</li>
	 * </ol>
	 * 
	 * @param flags
	 * @param direction
	 */
	public ComparatorBase(boolean[] flags, int direction) {
		// The flags array is kept by reference, not copied, so changing it later changes what
		// isIdentical compares.
		this.flags = flags;
		this.direction = direction;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.flash.codecoverage.util.IRowDataComparator#isIdentical(boolean[], int)
	 */
	public boolean isIdentical(boolean[] flags, int direction) {
		// Two comparators match only when the direction and every column flag are equal.
		if (this.direction != direction) {
			return false;
		}

		if (this.flags == null && flags != null) {
			return false;
		}

		if (this.flags != null && flags == null) {
			return false;
		}

		// Reached only when both arrays are null.
		if (this.flags == null && flags == null) {
			return true;
		}

		if (this.flags.length != flags.length) {
			return false;
		}

		int size = flags.length;
		for (int i = 0; i < size; i++) {
			if (this.flags[i] != flags[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compare two Strings
	 * 
	 * @param s1 First String to compare.
	 * @param s2 Second String to compare.
	 * @return The comparison result, ordered by the sort direction.
	 */
	public int compare(String s1, String s2) {
		// 128 means ascending; any other value sorts descending.
		return (direction == 128) ? s1.compareTo(s2) : s2.compareTo(s1);
	}

	/**
	 * Compare two int values.
	 * 
	 * @param i1 First int to compare.
	 * @param i2 Second int to compare.
	 * @return The comparison result, ordered by the sort direction.
	 */
	public int compare(int i1, int i2) {
		// The subtraction can overflow for values far apart, e.g. Integer.MIN_VALUE minus 1.
		return (direction == 128) ? (i1 - i2) : (i2 - i1);
	}

	/**
	 * Compare two long values.
	 * 
	 * @param i1 First long to compare.
	 * @param i2 Second long to compare.
	 * @return The comparison result, ordered by the sort direction.
	 */
	public int compare(long i1, long i2) {
		// Reduced to -1, 0 or 1 because a long difference cannot be returned as an int directly.
		long result = (direction == 128) ? (i1 - i2) : (i2 - i1);

		if (result > 0)
			return 1;

		if (result == 0)
			return 0;

		return -1;
	}

	/**
	 * Compare two double values.
	 * 
	 * @param d1 First double to compare.
	 * @param d2 Second double to compare.
	 * @return The comparison result, ordered by the sort direction.
	 */
	public int compare(double d1, double d2) {
		// A NaN difference falls through both checks and yields -1.
		double result = (direction == 128) ? (d1 - d2) : (d2 - d1);

		if (result > 0)
			return 1;

		if (result == 0)
			return 0;

		return -1;
	}

	private boolean[] flags;
	protected int direction;
}
