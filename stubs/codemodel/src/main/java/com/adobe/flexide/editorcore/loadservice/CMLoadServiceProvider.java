/*
 * Stand-in for the IDE editor's provider of the code-model load service (the code model can't be
 * had).
 */
package com.adobe.flexide.editorcore.loadservice;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CMLoadServiceProvider
{
    public static ICMLoadService getLoadService()
    {
        return project -> new Status(IStatus.ERROR, "com.adobe.flexbuilder.codemodel", "the code model is not loaded yet");
    }
}
