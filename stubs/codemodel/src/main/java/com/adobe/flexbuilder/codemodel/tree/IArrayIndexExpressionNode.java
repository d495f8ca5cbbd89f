/*
 * Stand-in for the code model's array index expression; the stand-in makes none (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IArrayIndexExpressionNode extends IExpressionNode
{
}
