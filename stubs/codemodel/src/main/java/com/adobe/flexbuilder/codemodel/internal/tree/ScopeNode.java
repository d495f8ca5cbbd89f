/*
 * Stand-in for the code model's blocks and scopes (the code model can't be had): the inside of a
 * pair of braces. What it sees is worked out from the tree and the project when asked.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IASScope;
import com.adobe.flexbuilder.codemodel.tree.IImportNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

import java.util.ArrayList;
import java.util.List;

public class ScopeNode extends ASNode implements IScopedNode, IASScope
{
    public ScopeNode(int start, int end)
    {
        super(start, end);
    }

    public IASNode getChild(int index) { return fChildren.get(index); }

    public int getChildCount() { return fChildren.size(); }

    public void getAllImportNodes(List<IImportNode> imports)
    {
        for (IASNode node = this; node != null; node = node.getParent())
        {
            if (node instanceof ScopeNode)
            {
                for (ASNode child : ((ScopeNode)node).fChildren)
                {
                    if (child instanceof IImportNode)
                        imports.add((IImportNode)child);
                }
            }
        }
    }

    public IASScope getScope() { return this; }

    /** The definitions declared directly in this block. */
    public List<DefinitionNode> getDefinitions()
    {
        List<DefinitionNode> definitions = new ArrayList<DefinitionNode>();
        for (ASNode child : fChildren)
        {
            if (child instanceof DefinitionNode && !(child instanceof PackageNode))
                definitions.add((DefinitionNode)child);
        }
        return definitions;
    }

    /**
     * Innermost first: this block and the blocks around it with the arguments of the functions
     * they belong to, the members of the enclosing types (inherited ones unless the filter asks
     * for immediate members only), then the top-level definitions of the project's other files
     * that this file may see: its own package's and the unnamed package's, and the others' public
     * ones that it imports (or all of them when the filter doesn't require imports).
     */
    public void findAllDefinitions(ASDefinitionFilter filter, ASDefinitionCache cache, List<IDefinition> definitions)
    {
        boolean inherited = filter.getSearchScope() == ASDefinitionFilter.SearchScopeValue.ALL_SCOPES;
        for (ASNode node = this; node != null; node = node.fParent)
        {
            if (node instanceof FunctionNode)
            {
                for (DefinitionNode argument : ((FunctionNode)node).getArgumentNodes())
                    add(definitions, argument, filter);
            }
            else if (node instanceof TypeNode)
            {
                for (DefinitionNode member : ((TypeNode)node).getMembers(inherited))
                {
                    boolean own = member.getOwnerType() == node;
                    if ((own || !member.hasNamespace(INamespaceConstants.private_))
                            && filter.getPrimaryAccessRule().allows(member.getNamespace())
                            && (filter.getRequiredModifier() == null || member.hasModifier(filter.getRequiredModifier())))
                        add(definitions, member, filter);
                }
            }
            else if (node instanceof ScopeNode && !(node.fParent instanceof TypeNode))
            {
                for (DefinitionNode definition : ((ScopeNode)node).getDefinitions())
                    add(definitions, definition, filter);
            }
        }
        FileNode file = getFile();
        Project project = file == null ? null : file.getProject();
        if (project == null)
            return;
        String pkg = file.getPackageNameForFile();
        for (FileNode other : project.getFiles())
        {
            if (other == file)
                continue;
            for (DefinitionNode definition : other.getTopLevelDefinitions())
            {
                boolean visible = definition.getPackageName().equals(pkg) || definition.getPackageName().length() == 0
                        ? !definition.hasNamespace(INamespaceConstants.private_)
                        : filter.getProjectAccessRule().allows(definition.getNamespace())
                          && (!filter.requiresImports() || file.isImported(definition.getQualifiedName()));
                if (visible)
                    add(definitions, definition, filter);
            }
        }
    }

    private static void add(List<IDefinition> definitions, DefinitionNode definition, ASDefinitionFilter filter)
    {
        if (filter.getClassification() != ASDefinitionFilter.ClassificationValue.FUNCTIONS || definition instanceof IFunction)
            definitions.add(definition);
    }
}
