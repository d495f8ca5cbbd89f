/*
 * Stand-in for the code model's project description (the code model can't be had), which the
 * product supplies.
 */
package com.adobe.flexbuilder.codemodel.project;

import org.eclipse.core.runtime.IPath;

public interface IProjectSpecification
{
    IPath getPath();

    /** The library paths: folders of sources and SWC files. */
    IPath[] getClassPaths();
}
