/*
 * Stand-in for the code model's entry point (the code model can't be had): the lock that guards
 * the model and its project manager, the product's if one activated the model, else its own.
 */
package com.adobe.flexbuilder.codemodel.common;

import com.adobe.flexbuilder.codemodel.internal.project.ProjectManager;
import com.adobe.flexbuilder.codemodel.project.IProjectManager;

public class CMFactory
{
    private static final Object fLock = new Object();
    protected static IProjectManager fManager;

    public static Object getLockObject()
    {
        return fLock;
    }

    public static IProjectManager getManager()
    {
        synchronized (fLock)
        {
            if (fManager == null)
                fManager = new ProjectManager();
        }
        return fManager;
    }
}
