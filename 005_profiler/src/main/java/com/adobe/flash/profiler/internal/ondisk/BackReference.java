/*
 * Pairs the id of a referring object with the member through which it refers, as one entry of an
 * object's back-reference list. Equality and hashing both use the two fields.
 */
package com.adobe.flash.profiler.internal.ondisk;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.QName;

public class BackReference implements IBackReference
{
    private long      identifier;
    private QName     memberName;

    public BackReference(long identifier, QName memberName)
    {
        this.identifier = identifier;
        this.memberName = memberName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        
        if (obj instanceof BackReference)
        {
            BackReference backReference = (BackReference)obj;
            if (identifier == backReference.identifier && memberName.equals(backReference.memberName))
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    public QName getMemberName()
    {
        return memberName;
    }

    public long getIdentifier()
    {
        return identifier;
    }
    
    public int hashCode()
    {
        // Keeps only the low 32 bits of the id and XORs in the member name's hash, so equal
        // references hash alike.
        return ((int)identifier) ^ memberName.hashCode();
    }
    
    public String toString()
    {
        return memberName + "@" + identifier;
    }

}
