package com.adobe.flash.profiler;

/**
 *  This interface represents a back reference between two objects.
 */
public interface BackReference
{
	/**
	 *  Gets the identifier representing the source object.
	 */
	long getIdentifier();
	
	/**
	 *  Gets the <code>QName</code> of the member the back reference points from.
	 */
	QName getMemberName();
}
