/*
 * Stand-in for the code model's source that is another project of the workspace (the code model
 * can't be had).
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import org.eclipse.core.runtime.IPath;

public class LocalProjectSource extends ProjectSource
{
    public LocalProjectSource(ProjectSourceKind kind, IPath path, String projectName)
    {
        super(kind, path, projectName);
    }

    public String getProjectName() { return fProjectName; }
}
