/*
 * Accumulates profile figures for one function. The call count starts at 1 and can be overwritten
 * with setCalls(), while function time and cumulative time grow by one on each call to their
 * increment methods.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;

/**
 * A function is defined by a class and a function name.
 */
public class PerformanceObject {
	
	private long calls;
	private long functionTime;
	private long cumulativeTime;
	private QName className; // The class that contains the function
	private QName functionName;
	private StackTrace stackTrace;
	
	/**
	 * The stackTrace may be null; PerformanceData passes null for entries it creates with no
	 * profile data.
	 */
	public PerformanceObject(QName className, QName functionName, StackTrace stackTrace) {
		this.calls = 1;
		this.className = className;
		this.functionName = functionName;
		this.stackTrace = stackTrace;
	}
	
	public QName getClassName() {
		return className;
	}
	
	public QName getFunctionName() {
		return functionName;
	}
	
	public String getURL() {
		return null; // No URL information available
	}
		
	public long getCalls() {
		
		// A "$cinit" entry with zero calls is reported as one call, and that value is also stored.
		if (calls == 0 && functionName.getLocalPart().equals("$cinit")) {
			calls = 1;
		}
		
		return calls;
	}
	
	public long getCumulativeTime() {
		return cumulativeTime;
	}
		
	public long getFunctionTime() {
		return functionTime;
	}
	
	public StackTrace getStackTrace() {
		return stackTrace;
	}
	
	public void incrementCumulativeTime() {
		cumulativeTime++;
	}
	
	public void incrementFunctionTime() {
		functionTime++;
	}
	
	public void setCalls(long calls) {
		this.calls = calls;
	}	
}
