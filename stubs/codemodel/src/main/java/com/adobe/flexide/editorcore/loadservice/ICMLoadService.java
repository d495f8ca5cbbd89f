/*
 * Stand-in for the IDE editor's code-model load service (the code model can't be had).
 */
package com.adobe.flexide.editorcore.loadservice;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

public interface ICMLoadService
{
    /** Loads the Eclipse project into the code model. */
    IStatus loadProject(IProject project);
}
