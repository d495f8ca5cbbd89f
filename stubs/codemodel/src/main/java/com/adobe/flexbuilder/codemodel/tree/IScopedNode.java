/*
 * Stand-in for the code model's block node (the code model can't be had): the inside of a pair
 * of braces, or a whole file.
 */
package com.adobe.flexbuilder.codemodel.tree;

import java.util.List;

public interface IScopedNode extends IASNode
{
    IASNode getChild(int index);

    int getChildCount();

    /** Adds the imports seen in this block: its own and those of the blocks around it. */
    void getAllImportNodes(List<IImportNode> imports);

    IASScope getScope();
}
