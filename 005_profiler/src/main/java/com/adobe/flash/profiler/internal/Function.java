/*
 * Pairs a class name, which may be null, with a function name, and gives value equality and a
 * matching hash code over both; toString joins them with "::".
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.QName;

/** A wrapper for a class function. */
public class Function {
	private QName className;
	private QName functionName;

	public Function(QName className, QName functionName) {
		this.className = className;
		this.functionName = functionName;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object == this) {
			result = true;
		} else if (object instanceof Function) {
			Function function = (Function)object;
			// Two null class names count as equal. functionName is dereferenced without a null
			// check, both here and in hashCode, so it must be non-null.
			if ((this.className == null && function.className == null) ||
				(this.className != null && this.className.equals(function.className))) {
				if (this.functionName.equals(function.functionName)) {
					result = true;
				}
			}
		}

		return result;
	}

	public QName getClassName() {
		return this.className;
	}

	public QName getFunctionName() {
		return this.functionName;
	}

	@Override
	public int hashCode() {
		int result;

		// XOR both hashes. With no class name, the function hash alone is used, so objects that
		// are equal still hash alike.
		if (className != null) {
			result = this.className.hashCode() ^ this.functionName.hashCode();
		} else {
			result = this.functionName.hashCode();
		}

		return result;
	}

	@Override
	public String toString() {
		// A null class name prints as "null::" followed by the function name.
		return this.className + "::" + this.functionName; //$NON-NLS-1$
	}
}
