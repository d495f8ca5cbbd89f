package com.adobe.flash.profiler;

/**
 * Methods which can be implemented in a client as a progress monitor.
 */
public interface ProgressMeter
{
    /**
     * This is called only once to inform that a task has been started; At this 
     * point one still has to set up the percentage range that this task
     * represents using setTaskRange(int, int).
     * Normally a ProgressMeter object gets passed in a loading call. We do
     * not know the amount of work and only count the units of work completed as
     * we do not know the total. Therefore a call to setTaskRange(int, int)
     * has to be done.
     */
    public void beginTask();

    /*
     * Sets up this task to represent the percentage of work from index from
     * inclusive to index to exclusive (normally to = from + 100).
     */
    public void setTaskRange(int from, int to);

    /**
     * Notifies that the task is done.
     */
    public void done();

    /**
     * Notifies that a given number of work completed has passed. This method
     * should be called often enough to feel responsive for the user. The
     * distribution of work into the current task range itself will be 
     * always linear i.e. the range is virtually split into 100 portions, each
     * of which is linearly filled with work as it progresses. We may deduce
     * the number of work units in forthcoming worked(int workDone) calls.
     * @param workDone is an arbitrary (smooth) incremental value representing
     * the work done since last call reporting
     */
    public void worked(int workDone);

    /**
     * Checks if the current task needs to be canceled.
     * @return True if canceled.
     */
    public boolean isCanceled();
}
