/*
 * Stand-in for the code model's file node (the code model can't be had): the scanned file, its
 * text, and the resolution of type names as the file sees them.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.codemodel.tree.IImportNode;

import java.util.ArrayList;
import java.util.List;

public class FileNode extends ScopeNode implements IFileNode
{
    private final String fPath;
    private final String fText;
    private final Project fProject;

    public FileNode(String path, String text, Project project)
    {
        super(0, text.length());
        fPath = path;
        fText = text;
        fProject = project;
    }

    public String getPath() { return fPath; }

    public String getText() { return fText; }

    public Project getProject() { return fProject; }

    public PackageNode getPackage()
    {
        for (ASNode child : fChildren)
        {
            if (child instanceof PackageNode)
                return (PackageNode)child;
        }
        return null;
    }

    public String getPackageNameForFile()
    {
        PackageNode pkg = getPackage();
        return pkg == null ? "" : pkg.getName();
    }

    /** What other files see of this one: the definitions of its package blocks. */
    public List<DefinitionNode> getTopLevelDefinitions()
    {
        List<DefinitionNode> definitions = new ArrayList<DefinitionNode>();
        for (ASNode child : fChildren)
        {
            if (child instanceof PackageNode)
                definitions.addAll(((PackageNode)child).getDefinitions());
        }
        return definitions;
    }

    /** The imports of the package block and of the file around it. */
    public List<IImportNode> getImports()
    {
        List<IImportNode> imports = new ArrayList<IImportNode>();
        PackageNode pkg = getPackage();
        ((ScopeNode)(pkg != null ? pkg.getScope() : this)).getAllImportNodes(imports);
        return imports;
    }

    public boolean isImported(String qualifiedName)
    {
        for (IImportNode node : getImports())
        {
            if (qualifiedName.equals(node.getImportTarget().getQualifiedName(qualifiedName)))
                return true;
        }
        return false;
    }

    /**
     * The type a name written in this file stands for: a qualified name as it is; a short name
     * among the file's own types, then its imports, its package, and the unnamed package.
     */
    public IType resolveType(String name)
    {
        if (name == null || name.length() == 0 || fProject == null)
            return null;
        if (name.indexOf('.') >= 0)
            return fProject.findType(name);
        List<DefinitionNode> own = new ArrayList<DefinitionNode>(getDefinitions());
        own.addAll(getTopLevelDefinitions());
        for (DefinitionNode definition : own)
        {
            if (definition instanceof IType && definition.getName().equals(name))
                return (IType)definition;
        }
        for (IImportNode node : getImports())
        {
            String qualifiedName = node.getImportTarget().getQualifiedName(name);
            IType type = qualifiedName == null ? null : fProject.findType(qualifiedName);
            if (type != null)
                return type;
        }
        String pkgName = getPackageNameForFile();
        IType type = fProject.findType(pkgName.length() > 0 ? pkgName + "." + name : name);
        return type != null ? type : fProject.findType(name);
    }
}
