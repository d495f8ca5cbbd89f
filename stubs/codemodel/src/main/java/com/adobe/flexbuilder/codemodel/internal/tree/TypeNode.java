/*
 * Stand-in for the code model's class and interface definitions (the code model can't be had):
 * a type with the names it extends and implements, resolved in its file when asked.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IInterface;
import com.adobe.flexbuilder.codemodel.definitions.IScopedDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.RecursionGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class TypeNode extends DefinitionNode implements IType, IScopedDefinition
{
    /** What a class extends and implements, or what an interface extends, as written. */
    protected final List<String> fBaseNames;
    protected ScopeNode fBody;

    protected TypeNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers, List<String> baseNames, int start, int end)
    {
        super(name, nameStart, namespace, modifiers, start, end);
        fBaseNames = baseNames;
    }

    public void setBody(ScopeNode body)
    {
        fBody = add(body);
    }

    public List<TypeNode> getBaseTypes()
    {
        List<TypeNode> bases = new ArrayList<TypeNode>();
        FileNode file = getFile();
        for (String name : fBaseNames)
        {
            IType base = file == null ? null : file.resolveType(name);
            if (base instanceof TypeNode)
                bases.add((TypeNode)base);
        }
        return bases;
    }

    /** Its own members, then, if asked, the non-private members of what it extends and implements. */
    public List<DefinitionNode> getMembers(boolean inherited)
    {
        List<DefinitionNode> members = new ArrayList<DefinitionNode>();
        collectMembers(members, inherited, new RecursionGuard());
        return members;
    }

    private void collectMembers(List<DefinitionNode> members, boolean inherited, RecursionGuard guard)
    {
        if (!guard.enter(this))
            return;
        if (fBody != null)
            members.addAll(fBody.getDefinitions());
        if (inherited)
        {
            for (TypeNode base : getBaseTypes())
            {
                List<DefinitionNode> baseMembers = new ArrayList<DefinitionNode>();
                base.collectMembers(baseMembers, true, guard);
                for (DefinitionNode member : baseMembers)
                {
                    if (!member.hasNamespace(INamespaceConstants.private_))
                        members.add(member);
                }
            }
        }
    }

    public IDefinition getMemberByName(String name, ASDefinitionFilter filter)
    {
        for (DefinitionNode member : getMembers(filter.getSearchScope() == ASDefinitionFilter.SearchScopeValue.ALL_SCOPES))
        {
            if (member.getName().equals(name) && filter.getPrimaryAccessRule().allows(member.getNamespace())
                    && (filter.getClassification() != ASDefinitionFilter.ClassificationValue.FUNCTIONS || member instanceof IFunction))
                return member;
        }
        return null;
    }

    public boolean isInstanceOf(String qualifiedName)
    {
        return isInstanceOf(qualifiedName, new RecursionGuard());
    }

    private boolean isInstanceOf(String qualifiedName, RecursionGuard guard)
    {
        if (getQualifiedName().equals(qualifiedName))
            return true;
        if (!guard.enter(this))
            return false;
        for (TypeNode base : getBaseTypes())
        {
            if (base.isInstanceOf(qualifiedName, guard))
                return true;
        }
        return false;
    }

    public static class ClassNode extends TypeNode implements IClass
    {
        public ClassNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers, List<String> baseNames, int start, int end)
        {
            super(name, nameStart, namespace, modifiers, baseNames, start, end);
        }

        /** The class it extends: the first of its bases, when that is a class. */
        public IClass getBaseClassDefinition(RecursionGuard guard)
        {
            List<TypeNode> bases = getBaseTypes();
            return !bases.isEmpty() && bases.get(0) instanceof IClass && guard.enter(bases.get(0)) ? (IClass)bases.get(0) : null;
        }
    }

    public static class InterfaceNode extends TypeNode implements IInterface
    {
        public InterfaceNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers, List<String> baseNames, int start, int end)
        {
            super(name, nameStart, namespace, modifiers, baseNames, start, end);
        }
    }
}
