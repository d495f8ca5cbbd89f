/*
 * Stand-in for the code model's guard against cyclic inheritance (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import java.util.HashSet;
import java.util.Set;

public class RecursionGuard
{
    private final Set<Object> fSeen = new HashSet<Object>();

    /** False if the walk has been at that definition before. */
    public boolean enter(Object definition)
    {
        return fSeen.add(definition);
    }
}
