/*
 * Stand-in for the code model's workspace description (the code model can't be had), which the
 * product supplies.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;

import org.eclipse.core.runtime.IPath;

public interface IWorkspaceSpecification
{
    String getProjectCacheFileName(ProjectSource source);

    String getProjectCacheFileName(IProjectSpecification project);

    IPath getFileInStateLocation(String fileName);

    IPath[] getProjectsForLocation(IPath path);

    IPath findMember(IPath path);

    IPath[] findProjectsContainingPath(IProject context, IPath path);

    void log(String message, Exception e);

    void warn(String message, Exception e);

    Object getAdapter(Object adaptable, Class<?> adapterType);
}
