package com.adobe.flash.profiler;

import java.util.List;
import java.util.Map;

/**
 *  Gets memory related data from the <code>Session</code> object.
 *  This returns memory profiler data for a time range. 
 *  The memory data is returned as a forward only iterator.
 *
 *  @see com.adobe.flash.profiler.Session#getMemoryData
 */
public interface MemoryData
{
	/**
	 * Advances to the next entry and reports whether one exists; the data is a forward only
	 * iterator, so the getters below refer to the current entry.
	 */
	boolean next();

	/**
	 * Rewinds to the first entry.
	 */
	void first();

	long getIdentifier();

	QName getClassName();

	String getURL();
	
	long getCreationTime();
	
	/**
	 * Time in milliseconds when the object was garbage collected.
	 */
	long getGarbageCollectionTime();
	
	int getSize();

	/**
	 * Stack trace at the allocation point; can be null when no trace could be gathered, as with
	 * objects created in a SWF initializer.
	 */
	StackTrace getAllocationTrace();

	/**
	 *  Gets a map of forward references from this object to other objects.
	 *
	 *  <p>In AVM Plus, forward references are stored in two ways:
	 *  <ol>
	 *  <li> Members of the object with weak or strong references to other objects.
	 *  <li> Strong references from this object to another object via dynamic
	 *  properties or array slots.
     *  </ol>
	 *
	 *  @return A map keyed by either <code>QName</code> or an <code>Integer</code>.
	 *  The values of the map are either other memory data objects or a Vector
     *  of <code>Number</code> identifiers pointing to other objects.
     *  The keys are <code>QName</code> when the map element is a member, or an
     *  <code>Integer</code> if the map element is a dynamic or array slot.
	 */
	Map getReferences();

	/**
	 *  Gets a list of back references from other objects to this one.
	 *
	 *  @return A List of <code>BackReference</code>s.  
	 *  See the documentation on <code>BackReference</code>.
	 */
	List getBackReferences();

}
