package com.adobe.flash.codecoverage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Namespace-qualified name. Every constructed instance is registered in a process-wide pool, so
 * intern() can return one shared instance per distinct value.
 */
public class QName implements Serializable {

    /**
     * Serial ID
     */
    private static final long serialVersionUID = 4779572572724960303L;

    /**
     * Pool for interning. The pool is retained for the lifetime of the VM.
     */
    private static Map<QName, QName> pool = new HashMap<QName, QName>();

    /**
     * Namespace URI
     */
    private String namespaceURI;

    /**
     * Local Part
     */
    private String localPart;

    /**
     * Add a QName to the pool.
     * @param qName qname
     */
    private static void addToPool(QName qName) {
        synchronized (pool) {
            // The first instance with a given value wins; later equal instances are not stored, so
            // intern() returns that first one.
            if (!pool.containsKey(qName)) {
                pool.put(qName, qName);
            }
        }
    }

    /**
     * Constructor.
     * @param namespaceURI namespace URI
     * @param localPart local part
     */
    public QName(String namespaceURI, String localPart) {
        // Both parts must be non-null; only checked when assertions are enabled, otherwise a null
        // surfaces later as a NullPointerException in equals, hashCode or toString.
        assert (namespaceURI != null && localPart != null);
        this.namespaceURI = namespaceURI;
        this.localPart = localPart;
        // The object is placed in the pool from inside its own constructor, before construction
        // has finished.
        addToPool(this);
    }

    /**
     * Get the local part of the QName
     * @return The local part.
     */
    public String getLocalPart() {
        return localPart;
    }

    /**
     * Get the namespace URI.
     * @return The namespace URI.
     */
    public String getNamespaceURI() {
        return namespaceURI;
    }

    /**
     * QNames are equivalent if their namespaces and local parts have the same case-sensitive string values.
     * @param obj the object to be tested.
     * @return true if the object is equivalent to the QName, othwise false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof QName) {
            QName qName = (QName) obj;
            if (namespaceURI.equals(qName.namespaceURI) && localPart.equals(qName.localPart)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result;
        // An empty namespace hashes as the local part alone; it still stays consistent with
        // equals, which compares both parts.
        if (namespaceURI.length() > 0) {
            result = namespaceURI.hashCode() ^ localPart.hashCode();
        } else {
            result = localPart.hashCode();
        }
        return result;
    }

    /**
     * Retrieve a string representation of this QName.
     * @return The string if the namespace is defined, otherwise the local part
     */
    @Override
    public String toString() {
        String result;
        if (namespaceURI.length() > 0) {
            result = namespaceURI + ":" + localPart;
        } else {
            result = localPart;
        }
        return result;
    }

    /**
     * Compare with another QName
     * @param qName The QName to look up.
     * @return The result of the comparison
     */
    public int compareTo(QName qName) {
        // A null argument sorts after this QName. Names are ordered by namespace first, then by
        // local part.
        if (qName == null) {
            return -1;
        } else if (namespaceURI.equals(qName.namespaceURI)) {
            return localPart.compareTo(qName.localPart);
        } else {
            return namespaceURI.compareTo(qName.namespaceURI);
        }
    }

    /**
     * Returns an interned QName, i.e. a QName "equals" to this one that exists in the pool.
     *
     * @return The interned QName.
     */
    public QName intern() {
        // Returns null only when no equal QName was ever constructed; since construction always
        // pools, this normally returns the first equal instance.
        synchronized (pool) {
            return pool.get(this);
        }
    }
}
