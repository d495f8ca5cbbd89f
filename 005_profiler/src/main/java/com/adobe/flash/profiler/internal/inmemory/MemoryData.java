/*
 * Builds an in-memory heap snapshot from a list of GC objects and a map from object id to member
 * name/id pairs. Each GC object is wrapped in a SnapshotObject, its member references are stored,
 * and back references are added to the objects it points at. After that the class works as a
 * cursor over the snapshot objects: call next() and check that it returned true before reading any
 * per-object getter, and call first() to start over. The order follows the HashMap's values, so it
 * is unspecified.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.INode;
import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.internal.NameValuePairs;
import com.adobe.flash.profiler.internal.QNameUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class MemoryData implements IMemoryData {
	
	// The following map is needed for resolving references.
	// It holds the snapshot objects plus any objects added through addReferenceObject().
	private Map<Long, SnapshotObject> referenceObjects = new HashMap<Long, SnapshotObject>();
	
	/**
	 * Holds only the objects built in the constructor. The cursor walks this map, so objects added
	 * later through addReferenceObject() can be looked up but are never iterated.
	 */
	private Map<Long, SnapshotObject> snapshotObjects = new HashMap<Long, SnapshotObject>();
	
	private Iterator<SnapshotObject> iterator;
	/**
	 * Object under the cursor. It is null before the first next() and after next() returns false,
	 * and in that state the guarded getters throw NoSuchElementException.
	 */
	private SnapshotObject current;
	
	public MemoryData(List<GCObject> gcObjects, Map<Long, NameValuePairs> idToMembersMap) {

		// Create the initial set of snapshot objects
		Iterator<GCObject> gcObjectIterator = gcObjects.iterator();
		while (gcObjectIterator.hasNext()) {
			GCObject gcObject = gcObjectIterator.next();
			Long key = new Long(gcObject.getId());
			SnapshotObject snapshotObject = new SnapshotObject(gcObject);
			
			NameValuePairs nameValuePairs = idToMembersMap.get(new Long(gcObject.getId()));
			if (nameValuePairs != null) {
				int size = nameValuePairs.size();
				for (int i = 0; i < size; i++) {
					String memberName = nameValuePairs.getName(i);
					QName memberQName = QNameUtil.memberToQName(memberName);
					long valueId = nameValuePairs.getId(i);
					// Members with a negative value id are skipped entirely, with no reference and
					// no back reference recorded.
					if (valueId >= 0) {
						snapshotObject.setMember(memberQName, valueId);
						
						// Set a back reference from the value object to this object
						SnapshotObject referencedObject = getReferenceObject(valueId);
						// The lookup only sees objects already put in referenceObjects by earlier
						// loop passes. A back reference is therefore recorded only when the value
						// object came earlier in gcObjects. A member pointing at its own object
						// gets none, because the object is stored only after its members are
						// processed.
						if (referencedObject != null) {
							referencedObject.addBackReference(new BackReference(snapshotObject, memberQName));
						}
					}
				}
			}
			// If a later GC object has the same id, it replaces the earlier one in both maps.
			referenceObjects.put(key, snapshotObject);
			snapshotObjects.put(key, snapshotObject);
		}
		// Readies the cursor so next() works without a prior call to first().
		iterator = snapshotObjects.values().iterator();
	}
	
	/**
	 * Extends only the lookups done by getReferenceObject(). An id already present is replaced for
	 * lookups, while the iterated snapshot object stays unchanged.
	 */
	public void addReferenceObject(long id, SnapshotObject referenceObject) {
		referenceObjects.put(new Long(id), referenceObject);
	}
	
	public void first() {
		iterator = snapshotObjects.values().iterator();		
	}
	
	public boolean next() {
		
		boolean result = false; 
		
		if (iterator.hasNext()) {
			current = iterator.next();
			result = true;
		} else {
			current = null;
		}
		
		return result;
	}

	public long getIdentifier() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		
		return current.getId();
	}

	public QName getClassName() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return current.getType();
	}

	public String getURL() {
		return current.getURL();
	}

	public long getCreationTime() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return current.getAllocTime();
	}

	public long getGarbageCollectionTime() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return -1; // This has not happened
	}

	public int getSize() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return current.getSize();
	}

	/**
	 * Returns null when the id belongs neither to a snapshot object nor to one added through
	 * addReferenceObject().
	 */
	public SnapshotObject getReferenceObject(long id){
		return referenceObjects.get(new Long(id));
	}

	public StackTrace getAllocationTrace() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return current.getStackTrace();
	}

	public Map<QName, Long> getReferences() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return current.getMembers();
	}

	public Map<String, IValue> getProperties() {
		return null;
	}
	
	public List<IBackReference> getBackReferences() {
		if (current == null) {
			throw new NoSuchElementException();
		}
		return current.getBackReferences();
	}
	
	 public HashSet<List<INode>> getShortestPaths(int num, boolean allInstancePaths){
		 System.out.println(" Returning null - from inmemory ");
		 return null;
	 }
	 public String printPaths(Set<List<INode>> paths){
		 System.out.println(" NO paths to print");
		 return null;
	 }
	 public QName getPathMemberName(INode ret){
		 return null;
	 }
	 public long getPathMemberId(INode ret){
		 return 0;
	 }
	 public boolean isRoot(INode ret){
		 return false;
	 }
	 public QName getPathInstanceName(INode ret){
		 return null;
	 }
	 public com.adobe.flash.profiler.StackTrace getPathStackTrace(INode ret){
		 return null;
	 }
	 public boolean isTheRoot(INode ret){
		 return false;
	 }
	 public int getRetainedSize(){
		 return 0;
	 }

}
