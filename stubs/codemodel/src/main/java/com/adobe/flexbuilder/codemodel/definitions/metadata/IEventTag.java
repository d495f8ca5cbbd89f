/*
 * Stand-in for the code model's [Event] metadata tag (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions.metadata;

public interface IEventTag extends IMetaTag
{
    String getEventTypeName();
}
