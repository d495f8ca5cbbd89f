/*
 * Stand-in for the code model's operator expression (the code model can't be had); the stand-in
 * scans declarations, not statements, so it makes none.
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IOperatorExpressionNode extends IExpressionNode
{
    enum OperatorType { ASSIGNMENT, MEMBER_ACCESS }

    OperatorType getOperator();

    IExpressionNode getLeft();
}
