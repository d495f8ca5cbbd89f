/*
 * Stand-in for the code model's project source (the code model can't be had): a source or
 * library path of a project.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import org.eclipse.core.runtime.IPath;

public class ProjectSource
{
    public enum ProjectSourceKind
    {
        TYPE_SOURCE("source"), TYPE_LIBRARY("library");

        private final String fValue;

        ProjectSourceKind(String value) { fValue = value; }

        public String getStringValue() { return fValue; }
    }

    private final ProjectSourceKind fKind;
    private final IPath fPath;
    protected final String fProjectName;

    public ProjectSource(ProjectSourceKind kind, IPath path, String projectName)
    {
        fKind = kind;
        fPath = path;
        fProjectName = projectName;
    }

    public IPath getPath() { return fPath; }

    public ProjectSourceKind getType() { return fKind; }
}
