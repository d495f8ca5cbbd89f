package com.adobe.flash.profiler;

/**
 *  Gets performance related data from the <code>Session</code> object.
 *  This returns performance profiler data for a time range.
 *  The performance data is returned as a forward only iterator.
 *
 *  @see com.adobe.flash.profiler.Session#getPerformanceData
 */
public interface PerformanceData
{
	/**
	 * Advances to the next function entry and reports whether one exists; the data is forward
	 * only.
	 */
	boolean next();

	QName getFunctionName();

	QName  getClassName();

	long getCalls();

	long getFunctionTime();

	long getCumulativeTime();

	StackTrace getStackTrace();
}
