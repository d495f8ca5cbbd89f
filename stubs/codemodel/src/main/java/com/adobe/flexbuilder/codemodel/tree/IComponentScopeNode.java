/*
 * Stand-in for the code model's MXML component scope; the stand-in reads no MXML (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

public interface IComponentScopeNode extends IScopedNode
{
}
