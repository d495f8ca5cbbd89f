package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.QName;

/**
 * A back reference is a reference to an object from another object.
 * The reference object has a member whose value is set to this object.
 */
public class BackReference implements IBackReference {

	private SnapshotObject referenceObject; // The object that contains a link to this object
	private QName memberName; // The name of the member that is set to this object
	
	/**
	 * Neither argument is checked for null; getIdentifier fails later if referenceObject is null.
	 */
	public BackReference(SnapshotObject referenceObject, QName memberName) {
		this.referenceObject = referenceObject;
		this.memberName = memberName;
	}
	
	public QName getMemberName() {
		return memberName;
	}
	
	public SnapshotObject getReferenceObject() {
		return referenceObject;
	}
	
	/**
	 * The identifier is the id of the referring object, not of the object being referred to.
	 */
	public long getIdentifier() {
		return referenceObject.getId();
	}
	
}
