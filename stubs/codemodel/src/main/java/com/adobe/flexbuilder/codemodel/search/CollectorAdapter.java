/*
 * Stand-in for the code model's search result collector (the code model can't be had): by
 * default it keeps nothing.
 */
package com.adobe.flexbuilder.codemodel.search;

public abstract class CollectorAdapter
{
    public boolean addOccurrence(IOccurrence result)
    {
        return false;
    }
}
