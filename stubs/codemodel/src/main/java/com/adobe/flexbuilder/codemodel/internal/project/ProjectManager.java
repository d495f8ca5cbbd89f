/*
 * Stand-in for the code model's project manager (the code model can't be had): the registered
 * projects and open documents, in memory. The stand-in resolves names when it is asked, so block
 * operations, deferred includers and load ends have nothing to hold back or to redo.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.project.IProjectManager;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ProjectManager implements IProjectManager
{
    private final List<Project> fProjects = new ArrayList<Project>();
    private final Map<IDocumentSpecification, IPath> fOpenDocuments = new IdentityHashMap<IDocumentSpecification, IPath>();
    private final Project fExternalProject = new Project(null);

    public void projectAdded(IProjectSpecification specification)
    {
        if (getProjectFor(specification.getPath()) == null)
            fProjects.add(new Project(specification));
    }

    public void projectClosed(IProjectSpecification specification)
    {
        fProjects.remove(getCMProjectFor(specification.getPath()));
    }

    public void projectDeleted(Project project)
    {
        fProjects.remove(project);
    }

    public List<Project> getProjects() { return new ArrayList<Project>(fProjects); }

    public void beforeBlockOperation() { }

    public void afterBlockOperation() { }

    public void afterProjectLoad() { }

    public void deferIncluders() { }

    public void processDeferredIncluders() { }

    /** The stand-in keeps no search index. */
    public void indexableFileAdded(IFileSpecification file) { }

    public void preloadASLibrariesAndSource(IFileSpecification[] files)
    {
        for (IFileSpecification file : files)
            fileChanged(file);
    }

    /** Scans the file again in the project that holds it. */
    public void fileChanged(IFileSpecification file)
    {
        Project project = getCMProjectForFile(new Path(file.getPath()));
        if (project != null)
            project.documentChanged(file);
    }

    public void fileRemoved(IFileSpecification file)
    {
        IPath path = new Path(file.getPath());
        Project project = getCMProjectForFile(path);
        if (project != null)
            project.removeFile(path);
    }

    /** Scans an open document again from the text it holds. */
    public void documentChanged(IDocumentSpecification document)
    {
        IPath path = fOpenDocuments.containsKey(document) ? fOpenDocuments.get(document) : document.getPath();
        Project project = getCMProjectForFile(path);
        if (project != null)
            project.documentChanged(new FileDocumentSpecification(path.toOSString(), document));
    }

    public void registerOpenDoc(IDocumentSpecification document, IPath path)
    {
        fOpenDocuments.put(document, path);
    }

    public void unregisterOpenDoc(IDocumentSpecification document, IPath path)
    {
        fOpenDocuments.remove(document);
    }

    public IProject getProjectFor(IPath projectPath)
    {
        return getCMProjectFor(projectPath);
    }

    public IProject getProjectFor(org.eclipse.core.resources.IProject project)
    {
        return project.getLocation() == null ? null : getProjectFor(project.getLocation());
    }

    public Project getCMProjectFor(IPath projectPath)
    {
        for (Project project : fProjects)
        {
            if (project.getSpecification().getPath().equals(projectPath))
                return project;
        }
        return null;
    }

    public Project getCMProjectForFile(IPath file)
    {
        for (Project project : fProjects)
        {
            if (project.holds(file))
                return project;
        }
        return null;
    }

    public IProject getProjectForFile(IPath file)
    {
        return getCMProjectForFile(file);
    }

    public IProject getProjectForDocument(IDocumentSpecification document)
    {
        IPath path = getPathForDocument(document);
        return getCMProjectForFile(path != null ? path : document.getPath());
    }

    public IDocumentSpecification getDocumentForPath(IPath path)
    {
        for (Map.Entry<IDocumentSpecification, IPath> entry : fOpenDocuments.entrySet())
        {
            if (entry.getValue().equals(path))
                return entry.getKey();
        }
        return null;
    }

    public IPath getPathForDocument(IDocumentSpecification document)
    {
        return fOpenDocuments.get(document);
    }

    public List<IDocumentSpecification> getOpenDocuments()
    {
        return new ArrayList<IDocumentSpecification>(fOpenDocuments.keySet());
    }

    /** The project of files opened outside every registered project. */
    public Project getExternalProject() { return fExternalProject; }
}
