/*
 * Stand-in for the code model's Vector.<T> type expression (the code model can't be had); the
 * stand-in's scanner keeps such a type as one name.
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface ITypedExpressionNode extends IExpressionNode
{
    IExpressionNode getType();
}
