/*
 * Stand-in for the code model's MXML tag information (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

public interface ITagInformation
{
    ITagAttribute[] getTagAttributes();
}
