/*
 * Stand-in for the code model's MXML event attribute (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.metadata.IEventTag;

public interface ITagEventAttribute extends ITagAttribute
{
    IEventTag getEventTag();
}
