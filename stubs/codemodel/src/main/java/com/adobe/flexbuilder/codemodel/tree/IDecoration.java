/*
 * Stand-in for the code model's metadata decoration node; the stand-in's scanner skips metadata (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IDecoration extends IASNode
{
}
