package com.adobe.flash.profiler;

/**
 * A backward reference from instance to other instance
 */
public interface IBackReference
{
    /**
     * Get the identifier of the instance which is referencing.
     */
    public long getIdentifier();

    /**
     * Get the member name which points to this instance.
     */
    public QName getMemberName();
}
