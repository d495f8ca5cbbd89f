/*
 * Holds one node of a reference path: an object id, the member name that led to it, the instance
 * name, its allocation stack trace, its properties and its shallow size, all fixed at
 * construction.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.INode;
import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;

import java.util.ArrayList;
import java.util.Map;

public class Node implements INode {
	private Long idKey;
	private QName memberName;
	private QName instanceName;
	private StackTrace stackTrace;
	private Map<String, IValue> properties;
	private int shallowSize;

	/**
	 * The ref and parent arguments are accepted but not stored, so a node keeps no link to its
	 * parent.
	 */
	public 
	Node(ArrayList<IBackReference> ref, Map<String, IValue> props, Node parent,
			Long idKey, QName memberName, QName instanceName, StackTrace stackTrace, int shallowSize){
		properties = props;
		this.memberName = memberName;
		this.idKey = idKey;
		this.instanceName = instanceName;
		this.stackTrace = stackTrace;
		this.shallowSize = shallowSize;
	}
	/**
	 * Unboxes idKey, so a node built with a null id throws NullPointerException here.
	 */
	public long getIdentifier(){return idKey;}
	public QName getMemberName(){return memberName;}
	public QName getInstanceName(){return instanceName;}
	public StackTrace getInstanceStackTrace(){
		return stackTrace;
	}
	public Map<String, IValue> getProperties(){return properties;}

	public int getShallowSize(){
		return shallowSize;
	}

	public int getRetainedHeap(){
		return 0;
	}
}
