package com.adobe.flash.profiler;

import java.util.Set;

/**
 * A session contains all necessary data for the current profiling session.
 * This is the interface to get references to snapshot and profiling data.
 */
public interface Session
{
    /**
     * Returns the session information with the host name, build, etc.
     * @return Session information
     */
    public SessionInfo getSessionInfo();

    /**
     * Add a live memory listener to the list of listeners.
     * @param listener Live memory listener
     */
    public void addLiveMemoryListener(LiveMemoryListener listener);
    
    /**
     * Add a live performance listener to the list of listeners.
     * @param listener Live performance listener
     */
    public void addLivePerformanceListener(LivePerformanceListener listener);

    /**
     * Get or load memory data.
     * @param snapshotId Snapshot ID
     * @param loadMode True if the data should be refreshed from the server
     * @param progressMeter Progress meter important when the data load is slow 
     * @return Memory data
     */
    public IMemoryData getMemoryData(long snapshotId,
                                    boolean loadMode,
                                    ProgressMeter progressMeter);

    /**
     * Get or load the specific memory data from the Profiler Server.
     * @param snapshotId Snapshot ID
     * @param identifiers The set of identifiers with which the returned
     * object data must be matched at least by one of them.
     * (QName and LatestUpdate are ignored)
     * @param loadMode True if the data should be refreshed from the server
     * @param progressMeter Progress meter
     * @return Memory data meeting the criteria
     */
    public IMemoryData getMemoryData(long snapshotId,
                                     Set<Long> identifiers,
                                     boolean loadMode,
                                     ProgressMeter progressMeter);

    /**
     * Returns the instance data for the given instance ID and snapshot ID. If
     * the mode is load, the data is requested from the profiler server.
     * @param snapshotId Snapshot ID
     * @param identifier Instance ID
     * @param loadMode True if the data should be refreshed from the server
     * @param progressMeter Progress meter
     * @return Instance data
     */
    public IMemoryData getMemoryData(long snapshotId,
                                    long identifier,
                                    boolean loadMode,
                                    ProgressMeter progressMeter);

    /**
     * Get or load performance data.
     * @param startTime Start time
     * @param endTime End time
     * @param progressMeter Progress meter
     * @return Performance data
     */
    public IPerformanceData getPerformanceData(long startTime,
                                               long endTime,
                                               ProgressMeter progressMeter);

    /**
     * Get caller data for the passed methods/classes and time range.
     * @param startTime Start time
     * @param endTime End time
     * @param caleeMethodName Method name
     * @param caleeClassName Class name
     * @param progressMeter Progress meter
     * @return Caller data
     */
    public IPerformanceData getCallerData(long startTime,
                                          long endTime,
                                          QName caleeMethodName,
                                          QName caleeClassName,
                                          ProgressMeter progressMeter);

    /**
     * Get caller data for the passed methods/classes and time range.
     * @param startTime Start time
     * @param endTime End time
     * @param caleeMethodName Method name list
     * @param caleeClassName Class name list
     * @param progressMeter Progress meter
     * @return Caller data
     */
    public IPerformanceData getCallerData(long startTime,
                                          long endTime,
                                          QName[] caleeMethodName,
                                          QName[] caleeClassName,
                                          ProgressMeter progressMeter);

    /**
     * Get callee data for the passed methods/classes and time range.
     * @param startTime Start time
     * @param endTime End time
     * @param callerMethodName Method name
     * @param callerClassName Class name
     * @param progressMeter Progress meter
     * @return Callee data
     */
    public IPerformanceData getCalleeData(long startTime,
                                          long endTime,
                                          QName callerMethodName,
                                          QName callerClassName,
                                          ProgressMeter progressMeter);

    /**
     * Get callee data for the passed methods/classes and time range.
     * @param startTime Start time
     * @param endTime End time
     * @param callerMethodName Method name list
     * @param callerClassName Class name list
     * @param progressMeter Progress meter
     * @return Callee data
     */
    public IPerformanceData getCalleeData(long startTime,
                                          long endTime,
                                          QName[] callerMethodName,
                                          QName[] callerClassName,
                                          ProgressMeter progressMeter);

}
