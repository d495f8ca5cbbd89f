/*
 * Joins per-function profile entries with the call counts the player session reports for a time
 * window. The constructor asks the session for counts between the two timestamps, matches each
 * counted function to an entry in the given map and sets that entry's calls, then calls first() to
 * begin the task on the meter. Entries are then read through a cursor that reports progress to the
 * optional meter. The given map is shared and gains entries when zero-time functions are included.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.internal.AbstractPlayerSession;
import com.adobe.flash.profiler.internal.Function;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class PerformanceData implements IPerformanceData {
	
	private Map<Function, PerformanceObject> performanceObjectMap; // A map of the function objects representing the profile
	private Iterator<PerformanceObject> iterator;
	private PerformanceObject current;
	private ProgressMeter meter;
	/**
	 * totalCount and progressCount turn the cursor position into a percentage for the meter, and
	 * first() resets both.
	 */
	private int totalCount;
	private int progressCount;
	
	public PerformanceData(Map<Function, PerformanceObject> performanceObjectMap, long startTimestamp, long endTimestamp, AbstractPlayerSession playerSession, ProgressMeter meter, boolean includeZeroTimeFunctions) {

		this.performanceObjectMap = performanceObjectMap;
		this.meter = meter;
		
		Map<Function, Long> functionToCountsMap = playerSession.getCounts(startTimestamp, endTimestamp);

		Iterator<Map.Entry<Function, Long>> iterator = functionToCountsMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Function, Long> entry = iterator.next();
			Function function = entry.getKey();
			Long count = entry.getValue();
			
			setCount(function, count, includeZeroTimeFunctions);
		}
		
		first();
	}
	
	/**
	 * Tries up to four lookups in turn, each only if every earlier one found nothing: the function
	 * as given, then the stand-alone, anonymous and base class forms. If all miss, the count is
	 * dropped unless includeZeroTimeFunctions adds a new entry keyed by the original function.
	 */
	private void setCount(Function function, long counts, boolean includeZeroTimeFunctions) {
		PerformanceObject performanceObject = performanceObjectMap.get(function);
		
		QName className = function.getClassName();
		QName functionName = function.getFunctionName();
		String namespaceURI = functionName.getNamespaceURI();
		
		//
		// Fix class and function names in case they are not set correctly in the profile data
		//

		// This will be the case for functions that are defined alone.
		if (performanceObject == null && className.toString().equals(namespaceURI)) {
			Function doctoredFunction = new Function(className, QNamePool.getQName("", functionName.getLocalPart()));
			performanceObject = performanceObjectMap.get(doctoredFunction);
		}

		// This happens with anonymous functions
		if (performanceObject == null && className.getNamespaceURI().indexOf("$") > 0) {
			Function doctoredFunction = new Function(QNamePool.getQName("", className.getLocalPart()), QNamePool.getQName("", functionName.getLocalPart()));
			performanceObject = performanceObjectMap.get(doctoredFunction);
		}
		
		// The namespace contains the superclass for base class functions. Need to adjust things here.
		if (performanceObject == null && namespaceURI.length() > 0 && namespaceURI.indexOf("http://") == -1) {
			QName superClassName = null;
			int lastColon = namespaceURI.lastIndexOf(":");
			if (lastColon != -1) {
				superClassName = QNamePool.getQName(namespaceURI.substring(0, lastColon), namespaceURI.substring(lastColon + 1));
			} else {
				superClassName = QNamePool.getQName("", namespaceURI);
			}
			Function superClassFunction = new Function(superClassName, QNamePool.getQName("", functionName.getLocalPart()));
			performanceObject = performanceObjectMap.get(superClassFunction);
		}
		
		// The new entry starts with one call, and that value is overwritten just below.
		if (performanceObject == null && includeZeroTimeFunctions) {
			performanceObject = new PerformanceObject(function.getClassName(), function.getFunctionName(), null); // No stack trace information
			performanceObjectMap.put(function, performanceObject);
		}
		
		if (performanceObject != null) {
			performanceObject.setCalls(counts);
		}

	}
	
	public void first() {
		Collection<PerformanceObject> c = performanceObjectMap.values();
		totalCount = c.size();
		progressCount = 0;
		iterator = c.iterator();
		if (meter != null) {
			meter.beginTask();
		}
	}
	
	public boolean next() {
		boolean result = iterator.hasNext();
		boolean isCancelled = meter == null ? false : meter.isCanceled();
		
		if (result && !isCancelled) {
			current = iterator.next();
			if (meter != null) {
				// The percentage is taken before the increment, so four entries report 0, 25, 50
				// and 75. With an empty collection hasNext() is false, so this division is never
				// reached.
				int p = (int)Math.rint(progressCount*100.0/totalCount);
				meter.worked(p);
			}
			progressCount++;
		} else {
			// Running out of entries and cancellation both end the meter task and clear the
			// cursor, so a cancelled walk looks the same as the end of the data.
			if (meter != null) {
				meter.done();
			}
			current = null;
			result = false;
		}
		
		return result;
	}
	
	public QName getClassName() {
		if (current == null)
			throw new NoSuchElementException();
		
		return current.getClassName();
	}
	
	public QName getFunctionName() {
		if (current == null)
			throw new NoSuchElementException();
			
		return current.getFunctionName();
	}
	
	public long getCalls() {
		return current.getCalls();
	}
	
	public long getFunctionTime() {
		return current.getFunctionTime();
	}
	
	public long getCumulativeTime() {
		return current.getCumulativeTime();
	}
	public StackTrace getStackTrace() {
		return current.getStackTrace();

	}
}
