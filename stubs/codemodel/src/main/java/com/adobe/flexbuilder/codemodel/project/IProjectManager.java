/*
 * Stand-in for the code model's project manager (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.project;

import org.eclipse.core.runtime.IPath;

public interface IProjectManager
{
    /** The project at that path, or null if none is registered. */
    IProject getProjectFor(IPath projectPath);

    /** The code-model project at the Eclipse project's location, or null if none is loaded. */
    IProject getProjectFor(org.eclipse.core.resources.IProject project);
}
