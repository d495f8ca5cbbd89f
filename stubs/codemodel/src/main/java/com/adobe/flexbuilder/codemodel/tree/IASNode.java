/*
 * Stand-in for the code model's syntax tree node (the code model can't be had): a span of a file
 * with its parent and children. Offsets are character offsets; the end is exclusive.
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IASNode
{
    IASNode getAncestorOfType(Class<?> type);

    IASNode[] getChildren();

    IASNode getParent();

    int getStart();

    int getEnd();

    /** The name of the package the node stands in, "" outside any package. */
    String getPackageName();

    /** The first child that starts at or after the offset, or null. */
    IASNode getSucceedingNode(int offset);
}
