/*
 * Stand-in for the code model's expression node (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IExpressionNode extends IASNode
{
    boolean contains(int offset);

    /** The definition the expression names, or null. */
    IDefinition getDefinition(ASDefinitionCache cache);
}
