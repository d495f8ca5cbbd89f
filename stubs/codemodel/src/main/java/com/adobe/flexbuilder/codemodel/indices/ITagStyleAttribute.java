/*
 * Stand-in for the code model's MXML style attribute (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.metadata.IStyleTag;

public interface ITagStyleAttribute extends ITagAttribute
{
    IStyleTag getStyleTag();
}
