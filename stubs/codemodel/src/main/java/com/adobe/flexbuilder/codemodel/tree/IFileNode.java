/*
 * Stand-in for the code model's file node (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IFileNode extends IScopedNode
{
    /** The package the file declares, "" for the unnamed package. */
    String getPackageNameForFile();
}
