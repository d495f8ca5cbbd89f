/*
 * Stand-in for the code model's project (the code model can't be had): the scanned files, kept in
 * memory under their paths, and the indexes, which look through them when asked.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import com.adobe.flash.compiler.projects.ICompilerProject;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.indices.INamespaceNameIndex;
import com.adobe.flexbuilder.codemodel.indices.IPackageNameIndex;
import com.adobe.flexbuilder.codemodel.indices.IQualifiedNameIndex;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.internal.resourcehandlers.SWCFileHandler;
import com.adobe.flexbuilder.codemodel.internal.tree.ASParser;
import com.adobe.flexbuilder.codemodel.internal.tree.DefinitionNode;
import com.adobe.flexbuilder.codemodel.internal.tree.FileNode;
import com.adobe.flexbuilder.codemodel.internal.tree.ProjectRootNode;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IProjectRootNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class Project implements IProject, ICompilerProject
{
    private final IProjectSpecification fSpecification;
    private final ProjectRootNode fRoot = new ProjectRootNode();
    private boolean fLoading;

    public Project(IProjectSpecification specification)
    {
        fSpecification = specification;
    }

    public IProjectSpecification getSpecification() { return fSpecification; }

    public ICompilerProject getCompilerProject() { return this; }

    public IProjectRootNode getTreeBaseNode() { return fRoot; }

    /** Forgets every scanned file. */
    public void reset() { fRoot.getLocalFiles().removeAllChildren(); }

    public void setIsLoading(boolean loading) { fLoading = loading; }

    public boolean isLoading() { return fLoading; }

    public List<FileNode> getFiles() { return fRoot.getLocalFiles().getFiles(); }

    static String key(String path)
    {
        return new Path(path).toOSString();
    }

    /** Scans the file again, from the open document's text if it has one, else from disk. */
    public void documentChanged(IFileSpecification file)
    {
        String path = key(file.getPath());
        if (path.toLowerCase().endsWith(".swc"))
        {
            fRoot.getLocalFiles().putFile(SWCFileHandler.getHandler().read(path, this));
            return;
        }
        try
        {
            String text = file instanceof FileDocumentSpecification ? ((FileDocumentSpecification)file).getText()
                    : new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            fRoot.getLocalFiles().putFile(ASParser.parse(path, text, this));
        }
        catch (IOException e)
        {
            if (CMFactoryInternal.getWorkspace() != null)
                CMFactoryInternal.getWorkspace().log("Could not read " + path, e);
        }
    }

    public void addFile(IPath path) { documentChanged(new FileSpecification(path.toOSString())); }

    public void removeFile(IPath path) { fRoot.getLocalFiles().removeFile(key(path.toOSString())); }

    public IASNode findFileNodeInProject(IPath path) { return fRoot.getLocalFiles().getFile(key(path.toOSString())); }

    /** True if the project has scanned the file or the file lies in one of its paths. */
    public boolean holds(IPath file)
    {
        if (findFileNodeInProject(file) != null)
            return true;
        if (fSpecification == null)
            return false;
        List<IPath> paths = new ArrayList<IPath>(Arrays.asList(fSpecification.getClassPaths()));
        if (fSpecification instanceof BaseProjectSpecification)
            paths.addAll(Arrays.asList(((BaseProjectSpecification)fSpecification).getSourcePaths()));
        for (IPath path : paths)
        {
            if (path != null && path.isPrefixOf(file))
                return true;
        }
        return false;
    }

    public IType findType(String qualifiedName)
    {
        for (FileNode file : getFiles())
        {
            for (DefinitionNode definition : file.getTopLevelDefinitions())
            {
                if (definition instanceof IType && definition.getQualifiedName().equals(qualifiedName))
                    return (IType)definition;
            }
        }
        return null;
    }

    public Object getIndex(String key)
    {
        switch (key)
        {
        case "className":
            return (IClassNameIndex)name -> findType(name) instanceof IClass ? (IClass)findType(name) : null;
        case "packageName":
            return (IPackageNameIndex)name -> {
                for (FileNode file : getFiles())
                {
                    if (file.getPackage() != null && file.getPackage().getName().equals(name))
                        return file.getPackage();
                }
                return null;
            };
        case "qualifiedNameIndex":
            return (IQualifiedNameIndex)name -> {
                for (FileNode file : getFiles())
                {
                    for (DefinitionNode definition : file.getTopLevelDefinitions())
                    {
                        if (definition.getQualifiedName().equals(name))
                            return definition;
                    }
                }
                return null;
            };
        case "namespaceIndex":
            return (INamespaceNameIndex)() -> {
                List<INamespace> namespaces = new ArrayList<INamespace>();
                for (FileNode file : getFiles())
                {
                    for (DefinitionNode definition : file.getTopLevelDefinitions())
                    {
                        if (definition instanceof INamespace)
                            namespaces.add((INamespace)definition);
                    }
                }
                return namespaces.toArray(new INamespace[0]);
            };
        default:
            return null;
        }
    }
}
