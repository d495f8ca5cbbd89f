/*
 * Stand-in for the code model's MXML context of a project (the code model can't be had); the
 * stand-in reads no MXML, so it only names the project.
 */
package com.adobe.flexbuilder.codemodel.common;

import com.adobe.flexbuilder.codemodel.project.IProject;

public class DefaultMXMLProvider
{
    private final IProject fProject;

    public DefaultMXMLProvider(IProject project)
    {
        fProject = project;
    }

    public IProject getProject()
    {
        return fProject;
    }
}
