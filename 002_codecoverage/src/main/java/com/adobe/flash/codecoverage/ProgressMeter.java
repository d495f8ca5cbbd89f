package com.adobe.flash.codecoverage;

/**
 * Lifecycle contract: start() before use, percentDone() any number of times, end() once; no use
 * after end().
 */
public interface ProgressMeter {

    /**
     * Affirm that the operation whose progress is represented by this progress meter has been started; in other words, this progress
     * meter may be use.
     */
    public void start();

    /**
     * Declare that the operation represented by this progress meter has ended and that it should not be used further.
     */
    public void end();

    /**
     * Declare that a given percentage of a given operation has been completed.
     *
     * @param percentDone The percentage completion.
     */
    public void percentDone(int percentDone);

    /**
     * Check if the user has cancelled the operation.
     *
     * @return Did they?
     */
    public boolean isCancelled();

}
