/*
 * Stand-in for the code model's package definition (the code model can't be had): one file's
 * package block.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PackageNode extends DefinitionNode implements IPackage
{
    private ScopeNode fBody;

    public PackageNode(String name, int nameStart, int start, int end)
    {
        super(name, nameStart, null, EnumSet.noneOf(ASModifier.class), start, end);
    }

    public void setBody(ScopeNode body)
    {
        fBody = add(body);
    }

    @Override
    public String getQualifiedName() { return fName; }

    public IScopedNode getScope() { return fBody; }

    public List<DefinitionNode> getDefinitions()
    {
        return fBody == null ? new ArrayList<DefinitionNode>() : fBody.getDefinitions();
    }

    public IDefinition[] getAllMembers(ASDefinitionFilter filter)
    {
        List<IDefinition> members = new ArrayList<IDefinition>();
        for (DefinitionNode definition : getDefinitions())
        {
            if (filter.getClassification() != ASDefinitionFilter.ClassificationValue.FUNCTIONS || definition instanceof IFunction)
                members.add(definition);
        }
        return members.toArray(new IDefinition[0]);
    }
}
