/*
 * Wraps a GCObject, passing its id, type, URL, size, stack trace and allocation time straight
 * through, and adds two lazily created collections: back references, and member ids by name. Both
 * stay null until the first addBackReference or setMember call, so their getters return null for
 * an object that has none.
 */
package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotObject
{
    private GCObject gcObject;
    // TODO: Move members to super type - so that one can display the members w/o back references from memory snapshot.
    private Map<QName, Long> members;
    private List<IBackReference> backReferences;
    
    public SnapshotObject(GCObject gcObject)
    {
        this.gcObject = gcObject;
    }
    
    /**
     * Keeps every back reference in call order, duplicates included.
     */
    public void addBackReference(BackReference backReference)
    {
        if (backReferences == null)
        {
            backReferences = new ArrayList<IBackReference>();
        }
        backReferences.add(backReference);
    }

    public long getAllocTime()
    {
        return gcObject.getAllocTime();
    }
    
    public List<IBackReference> getBackReferences()
    {
        return backReferences;
    }
    
    public long getId()
    {
        return gcObject.getId();
    }

    public Map<QName, Long> getMembers()
    {
        return members;
    }

    public int getSize()
    {
        return gcObject.getSize();
    }

    public StackTrace getStackTrace()
    {
        return gcObject.getStackTrace();
    }

    public QName getType()
    {
        return gcObject.getType();
    }
    
    public String getURL()
    {
        return gcObject.getURL();
    }
    
    public void setMember(QName memberName, long memberId)
    {
        if (members == null)
        {
            members = new HashMap<QName, Long>();
        }
        // A second call with the same member name replaces the earlier id.
        members.put(memberName, new Long(memberId));
    }
}
