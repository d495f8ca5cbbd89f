package com.adobe.flash.profiler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of instances on Profiler server that match a criteria.
 */
public interface IMemoryData
{
    /**
     * Move to the next result.
     * @return True if there are more items.
     */
    public boolean next();

    /**
     * Move to the first result. This is useful if you used next() and want to
     * move back.
     * Note: Even in this case the first node will NOT have its references or
     * back references yet.
     */
    public void first();

    /**
     * Answer a location independent unique long integer. This can be used
     * as a hashtable key.
     * @return Location independent unique long integer
     */
    public long getIdentifier();

    /**
     * Returns the class of this instance.
     * @return Class name
     */
    public QName getClassName();

    /**
     * Returns the instance's URL. The URL can be empty if the instance has been
     * created using code instead of loading it.
     * @return URL of the instance
     */
    public String getURL();

    /**
     * Answer a long representing the creation time of the instance. Time is
     * milliseconds after the start of the session but this may be subject to
     * change.
     * @return the creation time of the instance
     */
    public long getCreationTime();

    /**
     * Answer a long representing the time at which the instance was actually
     * garbage collected. Time is milliseconds after the start of the session
     * but this may be subject to change. If the call returns -1 it means the 
     * instance is still alive, i.e. it was not garbage collected.
     * @return the garbage collection time of the instance
     */
    public long getGarbageCollectionTime();

    /**
     * Returns the size of the instance. The concept of Size is different
     * depending on the instance type. If represents the primitive value for a
     * primitive value and shallow size for an object.
     * @return Approximate size of the instance
     */
    public int getSize();

    /**
     * Returns the Java code trace stack where the object has been created.
     * @return the Java code trace stack where the object has been created
     */
    public StackTrace getAllocationTrace();

    /**
     * Returns the forward matrix of the instance.
     * This is a Map of Map value.
     * The first map, the key being the object identifier and value a map whose
     * key is the member name of the reference and value set of other instance
     * properties at this level of caching i.e. requesting for an offline
     * matrix properties will only be answered when in cache.
     * @return Reference matrix of the instance
     */
    public Map<?, ?> getReferences();

    /**
     * Returns a list of instances that reference the receiver.
     * @return List of back references
     */
    public List<IBackReference> getBackReferences();

    /**
     * Returns the set of object properties for the instance.
     * @return Set of object properties for the instance.
     */
    public Map<String, IValue> getProperties();

    /**
     * Answer a Set<List<INode>> listing all the possible
     * paths from roots to the receiver. If empty, it means the receiver is an
     * orphan. Null means the depth has been exceeded by one extra level.
     * WARNING: This is an expensive call so this must not be done for too many
     * instances at once.
     * @param maxLength is an int specifying the maximum number of levels
     * between each root and the receiver object. If limit is exceeded, null is
     * returned.
     * @param includeWeak is a boolean specifying whether Weak-References must be
     * traversed too.
     * @return Set of paths listing all the possible paths from
     *         roots to the receiver
     */
    public Set<List<INode>> getShortestPaths(int maxLength, boolean includeWeak);

    /**
     * Answer the text representation of the forward views paths
     * @param paths Paths to be traversed
     * @return the text representation of the forward views paths
     */
    public String printPaths(Set<List<INode>> paths);

    /**
     * Returns the member name that links to the passed node within a path returned by
     * getShortestPaths(int, boolean).
     */
    public QName getPathMemberName(INode node);

    /**
     * Returns the ID of the path member name of this node.
     * @param node Node whose member name ID is required
     * @return Member name ID
     */
    public long getPathMemberId(INode node);

    /**
     * Tells if the passed Node is the root of the path.
     * @param node Node to be checked
     */
    public boolean isTheRoot(INode node);

    /**
     * Returns the instance name of the passed path node, i.e. the class of the instance it
     * represents.
     */
    public QName getPathInstanceName(INode node);

    /**
     * Returns the creation stack trace of the instance the passed path node represents; it may be
     * null when not available.
     */
    public StackTrace getPathStackTrace(INode node);

    /**
     * Returns the retained size of an object. But as only part
     * of the GC heap is being sent from the server to the front-end
     * to save bandwidth, we don't know the real retained size of an
     * object (in loading mode), we return its shallow size.
     * @return retained size
     */
    public int getRetainedSize();
}
