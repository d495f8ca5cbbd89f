/*
 * Stand-in for the code model's base of product project descriptions (the code model can't be
 * had): the product says where the sources and libraries are; the paths come from that.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import com.adobe.flexbuilder.codemodel.mxml.MXMLVersion;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class BaseProjectSpecification implements IProjectSpecification
{
    public enum ProjectKind { STANDARD_PROJECT }

    protected abstract ProjectSource[] getSourcePathSources();

    protected abstract ProjectSource[] getClassPathSources();

    public abstract ICMClassPathEntry getClassPathEntry(IPath path);

    public abstract String getApplicationRootName();

    public abstract String getProjectName();

    public abstract boolean isProjectKind(ProjectKind kind);

    public abstract boolean isOutputFile(IPath path);

    public abstract boolean isInOutputFolder(IPath path);

    public abstract MXMLVersion getMXMLVersion();

    public abstract IPath getResourceBundleForSWC(IFileSpecification swcFile);

    public abstract IPath[] getReferencingProjects(IASNode context);

    public abstract boolean equals(IProjectSpecification projectSpec);

    public IPath[] getSourcePaths()
    {
        return paths(getSourcePathSources());
    }

    public IPath[] getClassPaths()
    {
        return paths(getClassPathSources());
    }

    /** An absolute path: a relative one is taken from the working directory. */
    protected IPath normalizePath(IPath path)
    {
        return path.isAbsolute() ? path : new Path(System.getProperty("user.dir")).append(path);
    }

    private static IPath[] paths(ProjectSource[] sources)
    {
        IPath[] paths = new IPath[sources.length];
        for (int i = 0; i < sources.length; i++)
            paths[i] = sources[i].getPath();
        return paths;
    }
}
