/*
 * Keeps a profiling session's data in memory and answers queries over it. The sample,
 * newObjectSample and deleteObjectSample callbacks record data before handing the same event to
 * the superclass. They store each stack sample by timestamp, store each new object by id, and move
 * a deleted object from the live map to the reaped map. The query methods scan those maps under
 * each map's own lock, report progress to an optional ProgressMeter, and build PerformanceData or
 * MemoryData from what falls in the requested time range. Member snapshots are kept per mark:
 * getMembers(IProgressMonitor) opens an empty map for the current mark, members fills it, and the
 * memory queries read it back by timestamp.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.StackTraceFast;
import com.adobe.flash.profiler.internal.AbstractPlayerSession;
import com.adobe.flash.profiler.internal.Client;
import com.adobe.flash.profiler.internal.Function;
import com.adobe.flash.profiler.internal.NameValuePairs;
import com.adobe.flash.profiler.internal.QNameUtil;
import com.adobe.flash.profiler.util.Messages;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class PlayerSession extends AbstractPlayerSession
{
    /**
     * Objects not yet deleted, keyed by object id; newObjectSample adds an entry and
     * deleteObjectSample removes it.
     */
    private Map<Long, GCObject> liveObjects = Collections.synchronizedMap(new HashMap<Long, GCObject>());
    /**
     * Deleted objects keyed by id, each keeping its allocation time alongside its deletion time.
     */
    private Map<Long, ReapedObject> reapedObjects = Collections.synchronizedMap(new HashMap<Long, ReapedObject>());
    /**
     * One stack trace per sample timestamp, filled by sample and scanned by the three performance
     * queries.
     */
    private Map<Long, StackTrace> performanceSamples;
    /**
     * Member name/value pairs per mark timestamp, then per object id within that mark.
     */
    private Map<Long, HashMap<Long, NameValuePairs>> timestampToMembersMap;
    
    public PlayerSession(Client client, Socket socket)
    {
        super(client, socket);
        
        performanceSamples = Collections.synchronizedMap(new HashMap<Long, StackTrace>());
        timestampToMembersMap = new HashMap<Long, HashMap<Long, NameValuePairs>>();
    }
    
    /**
     * Counts the callees of the functions selected by classNames and functionNames over samples
     * with ts1 <= timestamp < ts2. Each stack is walked from its highest index down to 0, so when
     * frame i matches, frame i - 1 is the next one visited and is tallied. It always gets
     * cumulative time, and it gets function time only when it is frame 0. For a three-frame stack
     * where frame 1 matches, frame 0 gets one cumulative and one function count.
     */
    public IPerformanceData getCalleeData(long ts1, long ts2, QName[] classNames, QName[] functionNames, ProgressMeter meter)
    {
        // Used to hold functionalty related objects: key = Function
        Map<Function, PerformanceObject> performanceObjectMap = new HashMap<Function, PerformanceObject>();
        
        // Done before the loop so the selection is ready for every match call below.
        preparePerformanceDataArgs(classNames, functionNames);
        
        if (meter != null)
        {
            meter.beginTask();
            meter.worked(0);
        }
        
        // The lock keeps sample from adding entries while the key iterator runs, which would
        // otherwise break the iteration.
        synchronized (performanceSamples)
        {
            // TODO: Use timestamp interval to find beginning and end of event range in the HashMap!
            
            // Get an iterator over the keys
            Iterator<Long> iterator = performanceSamples.keySet().iterator();
	        // Stops early once the meter reports cancellation; a null meter never stops the scan.
	        while (iterator.hasNext() && (meter == null || meter.isCanceled() == false))
	        {
			    long timestamp = iterator.next().longValue();
			    // Keys come in hash order, not time order, so each one is range-checked and the
			    // reported percentage can move back and forth.
			    if (ts1 <= timestamp && timestamp < ts2)
			    {
				    StackTrace stackTrace = performanceSamples.get(new Long(timestamp));
				    boolean foundCallee = false;
				    for (int i = stackTrace.getLineCount() - 1; i >= 0; i--)
				    {
				        if (foundCallee == true)
				        {
						    QName currentClassName = stackTrace.getClassName(i);
						    QName currentFunctionName = stackTrace.getFunctionName(i);
						    Function function = new Function(currentClassName, currentFunctionName);
				            PerformanceObject performanceObject = performanceObjectMap.get(function);
				            if (performanceObject == null)
				            {
				                performanceObject = new PerformanceObject(currentClassName, currentFunctionName, stackTrace);
				                performanceObjectMap.put(function, performanceObject);
				            }
				            if (i == 0)
				            {
				                performanceObject.incrementFunctionTime();
				            }
				            performanceObject.incrementCumulativeTime();
				        	foundCallee = false;
				        }
                        // Set after the tally so that a frame just tallied can itself start the
                        // next pairing if it also matches.
                        foundCallee = match(classNames, functionNames, stackTrace, i);
				    }
				    // TODO: Diff current timestamp with last and use diff to increment progress meter.
				    if (meter != null)
				    {
				    	// Progress is the sample's position within [ts1, ts2): with ts1 1000, ts2
				    	// 2000 and timestamp 1250 this reports 25.
				    	meter.worked(getPercentage(ts1, ts2, timestamp));
				    }
			    }
		    }
        }
        
        PerformanceData result = null;
        // A result is built only when a meter was given and not canceled; with a null meter the
        // scan still runs but null is returned.
        if (meter != null)
        {
        	meter.worked(100);
        	meter.done();
        	//	TODO: Let meter indicate const or incremental view so data structure can 
        	//	be built if meter is "before" interval or considered in depth in getCallData.
        	if (! meter.isCanceled())
        	{
        		result = new PerformanceData(performanceObjectMap, ts1, ts2, this, meter, false);
        	}
        }
        return result;
    }

    /**
     * Mirror of getCalleeData that walks each stack from index 0 upward, so when frame i matches,
     * frame i + 1 is the next one visited and is tallied as its caller.
     */
    public IPerformanceData getCallerData(long ts1, long ts2, QName[] classNames, QName[] functionNames, ProgressMeter meter)
    {
        // Used to hold functionalty related objects: key = Function
        Map<Function, PerformanceObject> performanceObjectMap = new HashMap<Function, PerformanceObject>();
        
        preparePerformanceDataArgs(classNames, functionNames);
                
        if (meter != null)
        {
            meter.beginTask();
            meter.worked(0);
        }
        
        synchronized (performanceSamples)
        {
            // TODO: Use timestamp interval to find beginning and end of event range in the HashMap!
            
            // Get an iterator over the keys
            Iterator<Long> iterator = performanceSamples.keySet().iterator();
	        while (iterator.hasNext() && (meter == null || meter.isCanceled() == false))
	        {
			    long timestamp = iterator.next().longValue();
			    if (ts1 <= timestamp && timestamp < ts2)
			    {
				    StackTrace stackTrace = performanceSamples.get(new Long(timestamp));
				    boolean foundCaller = false;
				    for (int i = 0; i < stackTrace.getLineCount(); i++)
				    {
				        if (foundCaller == true)
				        {
						    QName currentClassName = stackTrace.getClassName(i);
						    QName currentFunctionName = stackTrace.getFunctionName(i);
						    Function function = new Function(currentClassName, currentFunctionName);
				            PerformanceObject performanceObject = performanceObjectMap.get(function);
				            if (performanceObject == null)
				            {
				                performanceObject = new PerformanceObject(currentClassName, currentFunctionName, stackTrace);
				                performanceObjectMap.put(function, performanceObject);
				            }
				            if (i == 0)
				            {
				                performanceObject.incrementFunctionTime();
				            }
				            performanceObject.incrementCumulativeTime();
				        	foundCaller = false;
				        }
                        foundCaller = match(classNames, functionNames, stackTrace, i);
				    }
				    // TODO: Diff current timestamp with last and use diff to increment progress meter.
				    if (meter != null)
				    {
				    	meter.worked(getPercentage(ts1, ts2, timestamp));
				    }
			    }
		    }
        }
        
        PerformanceData result = null;
        if (meter != null)
        {
        	meter.worked(100);
        	meter.done();
        	//	TODO: Let meter indicate const or incremental view so data structure can 
        	//	be built if meter is "before" interval or considered in depth in getCallData.
        	if (!meter.isCanceled())
        	{
        		result = new PerformanceData(performanceObjectMap, ts1, ts2, this, meter, false);
        	}
        }
        return result;
    }

    /**
     * Runs the inherited member collection first, then registers an empty members map under
     * whatever currentMark holds at that point, so later members calls have a map to fill.
     */
    public long getMembers(IProgressMonitor monitor)
    {
        long result = super.getMembers(monitor);
        timestampToMembersMap.put(currentMark, new HashMap<Long, NameValuePairs>());
        return result;
    }

    /**
     * Returns the pairs recorded for the mark at exactly this timestamp, or null if none was
     * stored or removeMembers dropped it. While currentMark is non-null it first calls block with
     * a message before reading.
     */
    public Map<Long, NameValuePairs> getMembers(long timestamp, ProgressMeter meter)
    {
        if (currentMark != null)
        {
            block(Messages.getString("PlayerSession.UnableToGetObjectReferences"), null);
        }
        return timestampToMembersMap.get(new Long(timestamp));
    }

    /**
     * Snapshot of objects allocated at or before timestamp: every live object passing that test,
     * plus reaped objects when includeDeletedObjects is set, together with the members recorded
     * for the same timestamp.
     */
    public IMemoryData getMemoryData(long timestamp, boolean includeDeletedObjects, ProgressMeter meter)
    {
        List<GCObject> snapshotObjects = new ArrayList<GCObject>();
        
        if (meter != null)
        {
            meter.beginTask();
            meter.worked(0);
        }
        
        synchronized (liveObjects)
        {
	        int start = 0;
	        // end is twice the map size while i only reaches size - 1, so this loop reports up to
	        // about half. With 4 objects the last call is 3 * 100 / 8 = 37.5, which rounds to 38.
	        int end = liveObjects.size() * 2;
	        int i = 0;
	        Iterator<GCObject> liveObjectsIterator = liveObjects.values().iterator();
	        while (liveObjectsIterator.hasNext() && (meter == null || meter.isCanceled() == false))
	        {
	            GCObject liveObject = liveObjectsIterator.next();
	            // Live objects are filtered only by allocation time, since they have no deletion
	            // time.
	            if (liveObject.getAllocTime() <= timestamp)
	            {
	                snapshotObjects.add(liveObject);
	            }	            
	            if (meter != null)
	            {
	                meter.worked(getPercentage(start, end, i));
	                i++;
	            }
	        }
        }
        
        // Reaped objects are gathered under their own lock after the live lock is released. This
        // loop restarts its count at 0, so the meter can drop back before the final 100.
        if (includeDeletedObjects)
        {
            synchronized (reapedObjects)
            {
		        int start = 0;
		        int end = reapedObjects.size() * 2;
		        int i = 0;
		        Iterator<ReapedObject> reapedObjectsIterator = reapedObjects.values().iterator();
		        while (reapedObjectsIterator.hasNext() && (meter == null || meter.isCanceled() == false))
		        {
		            ReapedObject reapedObject = reapedObjectsIterator.next();
		            if (reapedObject.getAllocTime() <= timestamp)
		            {
		                snapshotObjects.add(reapedObject);
		            }	            
		            if (meter != null)
		            {
		                meter.worked(getPercentage(start, end, i));
		                i++;
		            }
		        }
		    }
        }       
        
        MemoryData result = null;
        // Same rule as the performance queries: without a meter, or after cancellation, the result
        // is null.
        if (meter != null)
        {
            meter.worked(100);
            meter.done();
            if (meter.isCanceled() == false)
            {
                result = new MemoryData(snapshotObjects, getMembers(timestamp, meter));
            }
        }
        return result;        
    }

    /**
     * Same as the previous overload, but an object must also have its id in identifiers; an empty
     * set yields an empty object list.
     */
    public IMemoryData getMemoryData(long timestamp, Set<Long> identifiers, boolean includeDeletedObjects, ProgressMeter meter)
    {
        List<GCObject> snapshotObjects = new ArrayList<GCObject>();
        
        if (meter != null)
        {
            meter.beginTask();
            meter.worked(0);
        }
        
	    synchronized (liveObjects)
	    {
		    int start = 0;
		    int end = liveObjects.size() * 2;
		    int i = 0;
		    Iterator<GCObject> liveObjectsIterator = liveObjects.values().iterator();
		    while (liveObjectsIterator.hasNext() && (meter == null || meter.isCanceled() == false))
		    {
		        GCObject liveObject = liveObjectsIterator.next();
		        if (liveObject.getAllocTime() <= timestamp && identifiers.contains(new Long(liveObject.getId())))
		        {
		            snapshotObjects.add(liveObject);
		        }	            
		        if (meter != null)
		        {
		            meter.worked(getPercentage(start, end, i));
	                i++;
		        }
		    }
		}
	    
	    if (includeDeletedObjects)
	    {
            synchronized (reapedObjects)
            {
		        int start = 0;
		        int end = reapedObjects.size() * 2;
		        int i = 0;
		        Iterator<ReapedObject> reapedObjectsIterator = reapedObjects.values().iterator();
		        while (reapedObjectsIterator.hasNext() && (meter == null || meter.isCanceled() == false))
		        {
		            ReapedObject reapedObject = reapedObjectsIterator.next();
		            if (reapedObject.getAllocTime() <= timestamp && identifiers.contains(new Long(reapedObject.getId())))
		            {
		                snapshotObjects.add(reapedObject);
		            }	            
		            if (meter != null)
		            {
		                meter.worked(getPercentage(start, end, i));
	                    i++;
		            }
		        }
	        }
	    }
        
        MemoryData result = null;
        if (meter != null)
        {
            meter.worked(100);
            meter.done();
            if (meter.isCanceled() == false)
            {
                result = new MemoryData(snapshotObjects, getMembers(timestamp, meter));
            }
        }
        return result;        
    }

    /**
     * Keeps objects whose allocation time lies in [startTimestamp, endTimestamp], both ends
     * included; members come from the mark at endTimestamp.
     */
    public IMemoryData getMemoryData(long startTimestamp, long endTimestamp, boolean includeDeletedObjects, ProgressMeter meter)
    {
        List<GCObject> snapshotObjects = new ArrayList<GCObject>();
        
        if (meter != null)
        {
            meter.beginTask();
            meter.worked(0);
        }
        
        synchronized (liveObjects)
        {
	        int start = 0;
	        int end = liveObjects.size() * 2;
	        int i = 0;
	        Iterator<GCObject> liveObjectsIterator = liveObjects.values().iterator();
	        while (liveObjectsIterator.hasNext() && (meter == null || meter.isCanceled() == false))
	        {
	            GCObject liveObject = liveObjectsIterator.next();
	            if (liveObject.getAllocTime() >= startTimestamp && liveObject.getAllocTime() <= endTimestamp)
	            {
	                snapshotObjects.add(liveObject);
	            }	            
	            if (meter != null)
	            {
	                meter.worked(getPercentage(start, end, i));
                    i++;
	            }
	        }
        }
        
        if (includeDeletedObjects)
        {
            synchronized (reapedObjects)
            {
		        int start = 0;
		        int end = reapedObjects.size() * 2;
		        int i = 0;
		        Iterator<ReapedObject> reapedObjectsIterator = reapedObjects.values().iterator();
		        while (reapedObjectsIterator.hasNext() && (meter == null || meter.isCanceled() == false))
		        {
		            ReapedObject reapedObject = reapedObjectsIterator.next();
		            if (reapedObject.getAllocTime() >= startTimestamp && reapedObject.getAllocTime() <= endTimestamp)
		            {
		                snapshotObjects.add(reapedObject);
		            }	            
		            if (meter != null)
		            {
		                meter.worked(getPercentage(start, end, i));
	                    i++;
		            }
		        }
            }
        }
        
        MemoryData result = null;
        if (meter != null)
        {
            meter.worked(100);
            meter.done();
            if (meter.isCanceled() == false)
            {
                result = new MemoryData(snapshotObjects, getMembers(endTimestamp, meter));
            }
        }
        return result;        
    }

    /**
     * Percentage of t between start and end, rounded by Math.rint, which sends halves to the even
     * neighbor: 12.5 gives 12 and 37.5 gives 38. Callers reach it only when the range holds at
     * least one key or element, so end - start is never zero here.
     */
    private int getPercentage(long start, long end, long t)
    {
	    // The product is formed in long before the cast, so only the division is done in double.
	    double d = (double)((t - start) * 100) / (end - start);
	    return (int) Math.rint(d);
    }
    
    /**
     * Flat profile over ts1 <= timestamp < ts2. Each frame with a non-empty function name adds one
     * cumulative count per sample, and frame 0 also adds one function count.
     */
    public IPerformanceData getPerformanceData(long ts1, long ts2, ProgressMeter meter)
    {
        // Used to hold functionalty related objects: key = Function
        Map<Function, PerformanceObject> performanceObjectMap = new HashMap<Function, PerformanceObject>();
        
        if (meter != null)
        {
            meter.beginTask();
            meter.worked(0);
        }

        synchronized (performanceSamples)
        {
            // TODO: Use timestamp interval to find beginning and end of event range in the HashMap!
            
            // Get an iterator over the keys
            Iterator<Long> iterator = performanceSamples.keySet().iterator();
            while (iterator.hasNext() && (meter == null || meter.isCanceled() == false))
            {
		        long timestamp = iterator.next().longValue();
		        if (ts1 <= timestamp && timestamp < ts2)
		        {
			        StackTrace stackTrace = performanceSamples.get(new Long(timestamp));
			        for (int i = 0; i < stackTrace.getLineCount(); i++)
			        {
					    QName className = stackTrace.getClassName(i);
					    QName functionName = stackTrace.getFunctionName(i);
					    // Frames with an empty function name add neither function nor cumulative
					    // time.
					    if (functionName.getLocalPart().length() > 0)
					    {
						    Function function = new Function(className, functionName);
			                PerformanceObject performanceObject = performanceObjectMap.get(function);
			                if (performanceObject == null)
			                {
			                    performanceObject = new PerformanceObject(className, functionName, stackTrace);
			                    performanceObjectMap.put(function, performanceObject);
			                }
			                if (i == 0)
			                {
			                    performanceObject.incrementFunctionTime();
			                }
			                performanceObject.incrementCumulativeTime();
					    }
			        }
			        // TODO: Diff current timestamp with last and use diff to increment progress meter.
			        if (meter != null)
			        {
			        	meter.worked(getPercentage(ts1, ts2, timestamp));
			        }
		        }
            }
        }
        
        PerformanceData result = null;
        if (meter != null)
        {
        	meter.worked(100);
        	meter.done();
        	//	TODO: Let meter indicate const or incremental view so data structure can 
        	//	be built if meter is "before" interval or considered in depth in getCallData.
        	if (! meter.isCanceled())
        	{
        		result = new PerformanceData(performanceObjectMap, ts1, ts2, this, meter, true);
        	}
        }
        return result;
    }
        
    /**
     * Records the stack under its timestamp, then forwards the event to the superclass; a sample
     * without a stack trace is forwarded but not stored.
     */
    protected void sample(long timestamp, StackTraceFast stackTrace)
    {
        synchronized (performanceSamples)
        {
            // A second sample with a stack trace and the same timestamp replaces the first.
            if (stackTrace != null)
            {
                // The converted StackTrace is stored because that is the form the queries read.
                performanceSamples.put(new Long(timestamp), stackTrace.toStackTrace());
            }
        }
        super.sample(timestamp, stackTrace);
    }

    /**
     * Registers a new object as live, with its type turned into a QName and its stack trace
     * converted, or null when none was sent. A second object with the same id replaces the first
     * entry.
     */
    protected void newObjectSample(long timestamp, StackTraceFast stackTrace, long id, String type, String url, int size)
    {
        Long key = new Long(id);
        QName qName = QNameUtil.typeToQName(type); // make all types into qname's.
        synchronized (liveObjects)
        {
            liveObjects.put(key, new GCObject(id, qName, url, stackTrace == null ? null : stackTrace.toStackTrace(), timestamp, size));
        }
        
        super.newObjectSample(timestamp, stackTrace, id, type, url, size);
    }
    
    /**
     * Moves an object from the live map to the reaped map, keeping its type, URL, stack and
     * allocation time and adding the deletion timestamp.
     */
    protected void deleteObjectSample(long timestamp, long id, int sizeAtDeletion)
    {
        Long key = new Long(id);
        int size = sizeAtDeletion;
        synchronized (liveObjects)
        {
	        GCObject liveObject = liveObjects.remove(key);
	        
	        // The creation size wins unless it is 0: created at 32 and deleted at 48 records 32,
	        // while created at 0 and deleted at 48 records 48. The superclass receives the same
	        // chosen size.
	        int sizeAtCreation = liveObject.getSize();
	        if (sizeAtCreation != 0)
	        {
	            size = sizeAtCreation;
	        }
	        // Added while the live lock is still held, so for anyone synchronizing on liveObjects
	        // the removal and this insertion happen as one step.
	        reapedObjects.put(key, new ReapedObject(id, liveObject.getType(), 
	                                                liveObject.getURL(), liveObject.getStackTrace(), liveObject.getAllocTime(),
	                                                timestamp, size));
        }
        
        super.deleteObjectSample(timestamp, id, size);
    }
    
    /**
     * Stores one object's members under the current mark. The map for currentMark must already
     * exist, which getMembers(IProgressMonitor) provides, and a repeated id replaces the earlier
     * pairs.
     */
    public void members(long id, NameValuePairs nameValuePairs)
    {
        Map<Long, NameValuePairs> idToMembersMap = timestampToMembersMap.get(currentMark);
        idToMembersMap.put(new Long(id), nameValuePairs);
    }
    
    /**
     * Discards the members map of the mark at ts, so later lookups for that timestamp return null.
     */
    public void removeMembers(long ts)
    {
        timestampToMembersMap.remove(new Long(ts));
    }
}
