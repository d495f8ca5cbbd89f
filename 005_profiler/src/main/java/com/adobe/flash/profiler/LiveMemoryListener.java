package com.adobe.flash.profiler;

/**
 * Listener for live memory events: one call for each object created and one for each object
 * deleted, identified by the same id.
 */
public interface LiveMemoryListener
{
    /**
     * Called when a new object has been created
     * @param id Identifier of the created object
     * @param className Class name of the created object
     * @param size Size of the created object
     */
    public void newObject(long id, QName className, int size);

    /**
     * Called when an object has been deleted
     * @param id Identifier of the deleted object
     * @param timeStamp Time of the deletion
     * @param size Size of the deleted object
     */
    public void deleteObject(long id, long timeStamp, int size);
}
