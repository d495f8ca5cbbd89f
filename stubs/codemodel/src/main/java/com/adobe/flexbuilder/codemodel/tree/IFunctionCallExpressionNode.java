/*
 * Stand-in for the code model's call expression (the code model can't be had); the stand-in
 * scans declarations, not statements, so it makes none.
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IFunctionCallExpressionNode extends IExpressionNode
{
    IExpressionNode[] getParameters();

    IDefinition resolveCalledFunction(ASDefinitionCache cache);
}
