/*
 * Stand-in for the code model's name node (the code model can't be had): a simple or dotted name.
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IIdentifierNode extends IExpressionNode
{
    String getName();
}
