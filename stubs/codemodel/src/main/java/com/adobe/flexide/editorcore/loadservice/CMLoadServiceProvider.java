/*
 * Stand-in for the IDE editor's provider of the code-model load service (the code model can't be
 * had). A workbench project is loaded as the code-model project at the project's location: its
 * ActionScript files and SWC libraries, found in all its folders, are scanned.
 */
package com.adobe.flexide.editorcore.loadservice;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.internal.project.FileSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectManager;
import com.adobe.flexbuilder.codemodel.internal.resourcehandlers.ResourceHandlerManager;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CMLoadServiceProvider
{
    private static final String ID = "com.adobe.flexbuilder.codemodel";

    public static ICMLoadService getLoadService()
    {
        return CMLoadServiceProvider::loadProject;
    }

    private static IStatus loadProject(IProject project)
    {
        final IPath location = project.getLocation();
        if (location == null)
            return new Status(IStatus.ERROR, ID, "Project " + project.getName() + " has no location on disk");
        synchronized (CMFactory.getLockObject())
        {
            ProjectManager manager = CMFactoryInternal.getManager();
            if (manager.getProjectFor(location) == null)
            {
                manager.projectAdded(new IProjectSpecification()
                {
                    public IPath getPath() { return location; }

                    public IPath[] getClassPaths() { return new IPath[] { location }; }
                });
                load(manager, new FileSpecification(location.toOSString()));
            }
        }
        return Status.OK_STATUS;
    }

    private static void load(ProjectManager manager, IFileSpecification file)
    {
        ResourceHandlerManager handlers = CMFactoryInternal.getResourceHandlerManager();
        if (handlers.canInspectContainer(file))
        {
            for (IFileSpecification child : handlers.inspectContainer(file))
                load(manager, child);
        }
        else if (handlers.canParseFile(file))
            manager.fileChanged(file);
    }
}
