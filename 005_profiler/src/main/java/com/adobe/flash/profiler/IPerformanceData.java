package com.adobe.flash.profiler;

/**
 * A set of function elements on Profiler server that match a criteria.
 */
public interface IPerformanceData
{
    /**
     * Move to the next element.
     * @return True if there are more elements.
    */
    public boolean next();

    /**
     * Returns the member name of the function call
     * @return member name of the function call
     */
    public QName getFunctionName();

    /**
     * Returns the class name of the function call. Can be null if the function
     * is a global one.
     * @return class name of the function call
     */
    public QName getClassName();

    /**
     * Returns the number of times the function has been called. A negative 
     * value is returned if the information is not available.
     * @return the number of times the function has been called
     */
    public long getCalls();

    /**
     * Returns the time spent in the function (excluding the time calls to other
     * functions are taken). Time is in milliseconds but this can change.
     * A negative value is returned if the information is not available.
     * @return self elapsed time
     */
    public long getFunctionTime();

    /**
     * Returns the elapsed time spent in the function calls (including the time
     * calls to other functions are taken). Time is in milliseconds but this can
     * change.
     * @return cumulative elapsed time
     */
    public long getCumulativeTime();

    /**
     * Returns the stack trace in the form of a list. Each list element
     * represents one call. This can be null if the stack trace is not available.
     * @return stack trace
     */
    public StackTrace getStackTrace();
}
