/*
 * Stand-in for the code model's definitions (the code model can't be had): a declaration found by
 * the stand-in's scanner, with its name's place, its namespace and its modifiers.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flash.compiler.projects.ICompilerProject;
import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTags;

import java.util.Set;

public abstract class DefinitionNode extends ASNode implements IDefinition
{
    protected final String fName;
    protected final int fNameStart;
    protected final String fNamespace;
    protected final Set<ASModifier> fModifiers;

    protected DefinitionNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers, int start, int end)
    {
        super(start, end);
        fName = name;
        fNameStart = nameStart;
        fNamespace = namespace != null ? namespace : INamespaceConstants.internal_;
        fModifiers = modifiers;
    }

    public String getName() { return fName; }

    public String getShortName() { return fName; }

    /** Top-level definitions are qualified by their package; members and locals go by their name. */
    public String getQualifiedName()
    {
        boolean topLevel = fParent instanceof ScopeNode && fParent.fParent instanceof PackageNode;
        String pkg = getPackageName();
        return topLevel && pkg.length() > 0 ? pkg + "." + fName : fName;
    }

    public String getNamespace() { return fNamespace; }

    public IMetaTags getMetaTags() { return null; }

    public boolean hasNamespace(String namespace) { return fNamespace.equals(namespace); }

    public boolean hasModifier(ASModifier modifier) { return fModifiers.contains(modifier); }

    public boolean isImplicit() { return false; }

    public int getNameStart() { return fNameStart; }

    public int getNameEnd() { return fNameStart + fName.length(); }

    public String getContainingSourceFilePath(ICompilerProject project)
    {
        FileNode file = getFile();
        return file == null ? null : file.getPath();
    }

    /** The type this definition is a member of, or null. */
    public TypeNode getOwnerType()
    {
        return fParent != null && fParent.fParent instanceof TypeNode ? (TypeNode)fParent.fParent : null;
    }
}
