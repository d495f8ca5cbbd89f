/*
 * Extends GCObject with the time the object was reaped, which is set only in the constructor and
 * returned unchanged by getReapTime.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;

/**
 *
 * Represents an object that has been garbage collected.
 *
 */
public class ReapedObject extends GCObject {

    public long getReapTime() {
        return reapTime;
    }

    private long reapTime;

    /**
     * Every argument except reapTime goes straight to the GCObject constructor.
     */
    public ReapedObject(long id, QName type, String url, StackTrace stackTrace, long allocTime, long reapTime, int size) {
        super(id, type, url, stackTrace, allocTime, size);
        this.reapTime = reapTime;
    }
}
