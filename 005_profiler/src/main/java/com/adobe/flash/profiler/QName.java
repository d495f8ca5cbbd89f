package com.adobe.flash.profiler;

/**
 * Qualified name made of a namespace URI and a local part. Both parts are interned and never null,
 * and an empty namespace means the name has no namespace.
 */
public class QName
{
    /**
     * Package-private and mutable so QNamePool can reuse one lookup key; a QName must never be
     * changed once it is stored in the pool.
     */
    String namespaceURI;
    String localPart;

    /**
     * Constructor for QName, where both namespaceURI and localPart name could
     * be not null. If an null value is passed an assert is thrown.
     * @param namespaceURI namespace of the qname
     * @param localPart local name ot the qname
     */
    public QName(final String namespaceURI, final String localPart)
    {
        // WARNING: all attributes namespaceURI or localName could not empty.
        // If, at some point, it is necessary to accept an empty string "", make
        // it NOT the same as if it were null. 
        // Must be reviewed on all namespaceURI, localName, String comparisons
        // the both, QName and QNamePool. 
        // This will impact in performance!
        assert namespaceURI != null && localPart != null;
        // Interning makes equal strings share one instance, which keeps many repeated names cheap
        // in memory.
        this.namespaceURI = namespaceURI.intern();
        this.localPart = localPart.intern();
    }

    /**
     * Returns the local name compartment
     * @return local name
     */
    public String getLocalPart()
    {
        return localPart;
    }

    /**
     * Returns the namespace URI compartment
     * @return namespace URI of the QName
     */
    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    /**
     * Equality is by value on both parts, so two instances built outside the pool can still be
     * equal.
     */
    public boolean equals(Object qname)
    {
        if (qname == this)
        {
            return true;
        }
        if (qname instanceof QName)
        {
            QName o = (QName) qname;
            return namespaceURI.equals(o.namespaceURI)
                    && localPart.equals(o.localPart);
        }
        else
        {
            return false;
        }
    }

    /**
     * Must stay consistent with equals. With an empty namespace only the local part is hashed,
     * which gives the same value as XOR with the empty string's hash of 0.
     */
    public int hashCode()
    {
        int result;
        if (namespaceURI.length() > 0)
        {
            result = namespaceURI.hashCode() ^ localPart.hashCode();
        }
        else
        {
            result = localPart.hashCode();
        }
        return result;
    }

    /**
     * Formats as "namespace:local", or just "local" when the namespace is empty; for example
     * ("flash.display", "Sprite") becomes "flash.display:Sprite".
     */
    public String toString()
    {
        String result;
        if (namespaceURI.length() > 0)
        {
            result = new StringBuilder(namespaceURI).append(":").append(
                    localPart).toString();
        }
        else
        {
            result = localPart;
        }
        return result;
    }

    /**
     * Orders by namespace first, then by local part. Returning -1 for null places this name before
     * null, so null sorts last.
     */
    public int compareTo(QName other)
    {
        if (other == null)
        {
            return -1; // null sorts after any name
        }
        if (namespaceURI.equals(other.namespaceURI))
        {
            return localPart.compareTo(other.localPart);
        }
        return namespaceURI.compareTo(other.namespaceURI);
    }
}
