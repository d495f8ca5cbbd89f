/*
 * Value key for a stack trace line built from three int fields, with equality and hashing on all
 * three.
 */
package com.adobe.flash.profiler.internal.ondisk;

public class StackTraceLineKey {
	public StackTraceLineKey(int nameId, int fileNameId, int lineNumber) {
		super();
		this.fNameId = nameId;
		this.fFileNameId = fileNameId;
		this.fLineNumber = lineNumber;
	}

	public int fNameId;
	public int fFileNameId;
	public int fLineNumber;

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof StackTraceLineKey) {
			StackTraceLineKey other = (StackTraceLineKey) obj;
			return (fNameId == other.fNameId && fFileNameId == other.fFileNameId && fLineNumber == other.fLineNumber);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR of the three fields, so reordered values hash alike: (1,2,3) and (3,2,1) both give
		// 0.
		return fNameId ^ fFileNameId ^ fLineNumber;
	}
}
