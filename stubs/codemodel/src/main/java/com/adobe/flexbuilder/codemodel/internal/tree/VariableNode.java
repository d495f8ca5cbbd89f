/*
 * Stand-in for the code model's variable and argument definitions (the code model can't be had):
 * a var, const or argument with its declared type and, for an argument, its default value.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IArgument;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;

import java.util.Set;

public class VariableNode extends DefinitionNode implements IVariable
{
    private final VariableClassification fClassification;
    private final IdentifierNode fType;

    public VariableNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers,
            VariableClassification classification, IdentifierNode type, int start, int end)
    {
        super(name, nameStart, namespace, modifiers, start, end);
        fClassification = classification;
        fType = type;
        if (type != null)
            type.fParent = this;
    }

    public VariableClassification getVariableClassification() { return fClassification; }

    public String getVariableType() { return fType == null ? "" : fType.getName(); }

    public IExpressionNode getVariableTypeExpression() { return fType; }

    public IType resolveVariableType(ASDefinitionCache cache)
    {
        FileNode file = getFile();
        return file == null ? null : file.resolveType(getVariableType());
    }

    public static class ArgumentNode extends VariableNode implements IArgument
    {
        private final boolean fRest;
        private final String fDefaultValue;

        public ArgumentNode(String name, int nameStart, IdentifierNode type, boolean rest, String defaultValue, int start, int end)
        {
            super(name, nameStart, null, java.util.EnumSet.noneOf(ASModifier.class), VariableClassification.ARGUMENT, type, start, end);
            fRest = rest;
            fDefaultValue = defaultValue;
        }

        @Override
        public String getVariableType() { return fRest ? "..." : super.getVariableType(); }

        public String getDefaultValue() { return fDefaultValue; }
    }
}
