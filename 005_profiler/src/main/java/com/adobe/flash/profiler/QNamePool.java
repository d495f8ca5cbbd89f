package com.adobe.flash.profiler;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Interning pool that guarantees a single QName instance per namespace and local-part pair, so
 * pooled names can also be compared by identity.
 */
public class QNamePool
{
    // Create this at intialization saves the time of allocation 
    private static Map<QName, WeakReference<QName>> pool = new WeakHashMap<QName, WeakReference<QName>>(5000);
    /**
     * Reusable probe key that avoids allocating a QName on each lookup hit; it is guarded by the
     * pool lock.
     */
    private static QName temp = null;

    /**
     * Returns a QName for the passed String family. If the QName is already in
     * the pool its reference is returned, otherwise the qname is created, added
     * to the pool and returned. Two QName are considered the same if they have
     * the same namespace and localName.
     * The thread safe is guaranteed by synchronizing any access to the pool.
     * The pool is static thus the instances are shared by all threads and
     * the current connections.
     * @param namespaceURI namespace of the QName
     * @param localPart local name ot the QName
     * @return QName instance initialized from the passed parameters
     */
    public static QName getQName(String namespaceURI, String localPart)
    {
        // The pool is static and shared by every session and thread, so all access to pool and
        // temp must stay inside this lock.
        QName result = null;

        // Multiple sessions in multiple threads
        synchronized (pool)
        {
            // Initializes the local variable with the passed parameters for the
            // search in the pool Map
            if (temp == null)
            {
                // The constructor's assert rejects null parts only here; the reuse branch below
                // assigns the values without checking them or interning them.
                temp = new QName(namespaceURI, localPart);
            }
            else
            {
                temp.namespaceURI = namespaceURI;
                temp.localPart = localPart;
            }

            // search the key in the pool or save it if it is not there
            WeakReference<QName> ref = pool.get(temp);
            // Returns the current instance object to be surely
            // identical on two objects.equals(object1, object2)
            // when they are equals() 
            if (ref != null)
                result = ref.get();
            if (result == null)
            {
                // Add the new instance object to the pool
                assert temp != null;
                // The probe key becomes the stored entry. The map is weak, so the entry lives only
                // while some caller holds the returned QName.
                pool.put(temp, new WeakReference<QName>(temp));
                result = temp;
                // Dropping the reference is required: the stored key must never be mutated again,
                // or the pool's hashing would break.
                temp = null; //=> force to reAllocate temp if a new QName
            }
        }
        return result;
    }
}
