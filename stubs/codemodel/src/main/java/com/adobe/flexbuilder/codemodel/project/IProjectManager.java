/*
 * Stand-in for the code model's project manager (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.project;

public interface IProjectManager
{
    /** The code-model project at the Eclipse project's location, or null if none is loaded. */
    IProject getProjectFor(org.eclipse.core.resources.IProject project);
}
