/*
 * Stand-in for the code model's function definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;

public interface IFunction extends IDefinition
{
    enum FunctionClassification { LOCAL, CLASS_MEMBER, INTERFACE_MEMBER, PACKAGE_MEMBER, FILE_MEMBER }

    IVariable[] getArguments();

    FunctionClassification getFunctionClassification();

    /** The declared return type as written, "" if none. */
    String getReturnType();

    IExpressionNode getReturnTypeExpression();

    boolean isConstructor();

    boolean isCastFunction();

    boolean isGetter();

    boolean isSetter();

    boolean isOverride();

    IType resolveReturnType(ASDefinitionCache cache);
}
