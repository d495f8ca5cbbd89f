/*
 * Stand-in for the code model's function definition (the code model can't be had): its
 * arguments, its declared return type, and its body's locals.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FunctionNode extends DefinitionNode implements IFunction
{
    private final FunctionClassification fClassification;
    private final boolean fGetter;
    private final boolean fSetter;
    private IdentifierNode fReturnType;

    public FunctionNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers,
            FunctionClassification classification, boolean getter, boolean setter, int start, int end)
    {
        super(name, nameStart, namespace, modifiers, start, end);
        fClassification = classification;
        fGetter = getter;
        fSetter = setter;
    }

    public void setReturnType(IdentifierNode type)
    {
        fReturnType = type;
        if (type != null)
            type.fParent = this;
    }

    public List<VariableNode> getArgumentNodes()
    {
        List<VariableNode> arguments = new ArrayList<VariableNode>();
        for (ASNode child : fChildren)
        {
            if (child instanceof VariableNode)
                arguments.add((VariableNode)child);
        }
        return arguments;
    }

    public IVariable[] getArguments() { return getArgumentNodes().toArray(new IVariable[0]); }

    public FunctionClassification getFunctionClassification() { return fClassification; }

    public String getReturnType() { return fReturnType == null ? "" : fReturnType.getName(); }

    public IExpressionNode getReturnTypeExpression() { return fReturnType; }

    public boolean isConstructor()
    {
        TypeNode owner = getOwnerType();
        return owner != null && owner.getName().equals(fName);
    }

    /** Only the implicit function of a class name converts; a scanned function never does. */
    public boolean isCastFunction() { return false; }

    public boolean isGetter() { return fGetter; }

    public boolean isSetter() { return fSetter; }

    public boolean isOverride() { return hasModifier(ASModifier.OVERRIDE); }

    public IType resolveReturnType(ASDefinitionCache cache)
    {
        FileNode file = getFile();
        return file == null ? null : file.resolveType(getReturnType());
    }
}
