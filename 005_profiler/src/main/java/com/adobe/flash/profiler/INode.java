package com.adobe.flash.profiler;

import java.util.Map;

/**
 * A node is a path in the memory snapshot tree.
 * It describes a reference chain from one object to another.
 * INode implements the actual work for getShortestPaths method of the
 *  IMemoryData interface.
 */
public interface INode
{
    /**
     * Returns an unique long integer which is valid for the entire Profiler
     * server life time.
     * @return Unique long id
     */
    public long getIdentifier();

    /**
     * Returns the name of the member that links the source instance to the
     * target one. This method is called on a target node, so the member name
     * is the name of the reference that points to the instance that this node
     * represents.
     * @return Member name
     */
    public QName getMemberName();

    /**
     * Returns the class name of the source instance which links to the target
     * one. This method is called on a target node, so the instance name is the
     * name of the instance that this node represents.
     * @return Instance name
     */
    public QName getInstanceName();

    /**
     * Returns the compile time stack trace where the instance has been
     * loaded/linked defined as explained in StackTraceLine. Return
     * null if not available.
     * It may sound awkward to have the creation stack element in the INode info
     * but it is used when the graph has to be displayed and nodes which loaded
     * classes (class instances) use that to locate the source code where they
     * were loaded.
     * @return the compile time stack
     */
    public StackTrace getInstanceStackTrace();

    /**
     * Returns the set of object properties for the passed instance
     * @return Set of object properties for the passed instance
     */
    public Map<String, IValue> getProperties();

    /**
     * Answer an approximate size of the source instance. The concept of Size is
     * different between classes and instances. For an instance it represents
     * the shallow size.
     * @return Approximate size of the instance
     */
    public int getShallowSize();

    /**
     * Answer the shallow size of the object plus the size of all the objects
     * that will be eligible for GC too if this object is garbage collected.
     * @return Shallow size plus retained heap
     */
    public int getRetainedHeap();
}
