/*
 * Holds one source line with its debug and executed flags, plus an execution count set afterward.
 */
package com.adobe.flash.codecoverage.tools;

/**
 * Represents LineInfo 
 * 
 */
public class LineInfo {

	private String src;
	private boolean executed;
	private boolean debug;
	private int lineExecutionCount;

	public LineInfo(String src, boolean debug, boolean executed) {
	
		this.src = src;
		this.debug = debug;
		this.executed = executed;
	}

	public String getSrc() {
		// Escapes angle brackets for HTML and stores the result back into src, so later
		// getSrcWithoutReplace calls also return the escaped text.
		src = src.replaceAll("<","&lt;");
		src = src.replaceAll(">","&gt;");
		return src;
	}
        
	public String getSrcWithoutReplace() {
		return src;
	}


	public boolean isDebug() {
		return debug;
	}

	public boolean isExecuted() {
		return executed;
	}

	public int getLineExecutionCount() {
		return lineExecutionCount;
	}
	
	public void setLineExecutionCount(int lineExecutionCount) {
		this.lineExecutionCount = lineExecutionCount;
	}
}
