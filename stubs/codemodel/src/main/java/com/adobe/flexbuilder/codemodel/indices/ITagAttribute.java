/*
 * Stand-in for the code model's MXML tag attribute (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

public interface ITagAttribute
{
}
