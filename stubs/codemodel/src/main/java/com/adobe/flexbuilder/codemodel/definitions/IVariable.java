/*
 * Stand-in for the code model's variable definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;

public interface IVariable extends IDefinition
{
    enum VariableClassification { LOCAL, ARGUMENT, CLASS_MEMBER, INTERFACE_MEMBER, PACKAGE_MEMBER, FILE_MEMBER, MXML_ID }

    VariableClassification getVariableClassification();

    /** The declared type as written, "..." for a rest argument, "" if none. */
    String getVariableType();

    IExpressionNode getVariableTypeExpression();

    IType resolveVariableType(ASDefinitionCache cache);
}
