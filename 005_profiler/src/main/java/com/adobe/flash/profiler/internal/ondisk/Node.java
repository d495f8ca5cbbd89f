/*
 * Represents one object in the backward path search of MemoryData.getShortestPaths. It holds the
 * object's id, the member through which it was reached, its class name, stack trace and sizes, and
 * the back references that lead further toward roots. The search sets weight to the hop count from
 * the start object and records in parentsSet the nodes one hop nearer the start, so several
 * equal-length paths can share one node. A node whose back-reference list is null counts as a
 * root.
 */
package com.adobe.flash.profiler.internal.ondisk;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.INode;
import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class Node implements INode
{
    /**
     * Holds nodes one hop nearer the start object; the start node holds a single null entry, which
     * marks the end of a path.
     */
    private HashSet<Node> parentsSet = new HashSet<Node> (2);
    
    private Long idKey;
    /**
     * MAX_VALUE marks a node not yet reached, so the first real hop count is always less than it.
     */
    private int weight = Integer.MAX_VALUE;
    private QName memberName;
	private QName instanceName;
	private StackTrace stackTrace;
    /**
     * Null means nothing refers to this object, which is what isRoot tests.
     */
    protected ArrayList<IBackReference> backReferences;
    private final Map<String,IValue> properties;
    private int shallowSize; 
    
    /**
     * Set by MemoryData.calculateRetainedSize and returned by getRetainedHeap.
     */
    public int retainedSize;
    
	public Node(ArrayList<IBackReference> backReferences, Map<String,IValue> properties, Node pathParent, Long idKey, QName memberName, QName instanceName, StackTrace stackTrace, int shallowSize) {
        this.backReferences = backReferences;
        this.properties = properties;
        this.memberName = memberName;
        this.idKey = idKey;
        setIsRoot(false);
        this.instanceName = instanceName;
    	this.stackTrace = stackTrace;
    	this.shallowSize = shallowSize;
        if (pathParent != null)
            getParentsSet().add(pathParent);
    }

	/**
	 * Get the identifier of the instance.
	 * 
	 * @return The identifier of the instance.
	 */
	public long getIdentifier() {
		return idKey;
	}

    /**
	 * Get the name of the member name that refers to instance.
	 * 
	 * @return The name of the member.
	 */
	public QName getMemberName() {
		return memberName;
	}

	/**
	 * Get the name of the instance.
	 *
	 * @return The name of the instance.
	 */
	public QName getInstanceName() {
		return instanceName;
	}
	
	public StackTrace getInstanceStackTrace() {
		return stackTrace;
	}
        
    public void addToParentsSet(Node node) {
        parentsSet.add(node);
    }
        
    public int getWeight() {
        return weight;
    }
    
    public void setWeight(int weight) {
        this.weight = weight;
    }
    
    public HashSet<Node> getParentsSet() {
        return parentsSet;
    }

    public void  removeAllParents() {
        getParentsSet().clear();
    }
    
    /**
     * Has an empty body; isRoot derives its answer from backReferences alone.
     */
    public void setIsRoot(boolean isRoot) {
    }

    public boolean isRoot() {
        if (backReferences == null)
            return true;
        else
            return false;
    }
        
    public String toString() {
        return memberName + "." + instanceName + "@" + getIdentifier();
    }
    
    @Override
    public boolean equals(Object compareObj)
    {
        if (this == compareObj)
            return true;
        if (!(compareObj instanceof INode))
            return false;
        
        INode compareNode = (INode)compareObj;
        
        // Roots also compare instance and member names, by reference with ==, while other nodes
        // match on id alone.
        if (isRoot()) {
            if (getIdentifier() == compareNode.getIdentifier() &&
                getInstanceName() == compareNode.getInstanceName() &&
                getMemberName() == compareNode.getMemberName() )
                return true;
            else
                return false;
        }
        else
        {
            if (getIdentifier() == compareNode.getIdentifier())
                return true;
            else
                return false;
        }        
    }

    @Override
    public int hashCode()
    {
        long id = getIdentifier();
        // Folds the 64-bit id into 32 bits in the same way Long.hashCode does; it uses only the
        // id, so equal Nodes hash alike.
        return (int)(id ^ (id >>> 32));
    }

	public Map<String, IValue> getProperties() {
		return properties;
	}

	public int getShallowSize() {
		return shallowSize;
	}

	public int getRetainedHeap() {
		return retainedSize;
	}
	
}
