/*
 * Stand-in for the code model's root node of a project's tree (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IProjectRootNode extends IASNode
{
}
