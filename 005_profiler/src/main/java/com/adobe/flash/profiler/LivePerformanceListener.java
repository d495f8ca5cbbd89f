package com.adobe.flash.profiler;

/**
 * Live performance data profiling listener
 */
public interface LivePerformanceListener
{
    /**
     * Called when the profiling sample arrives.
     * @param time Time in mill sec when the sample was created.
     * @param stackTrace Stack trace at the time the sample was created.
     */
    public void sample(long time, StackTraceFast stackTrace);
}
