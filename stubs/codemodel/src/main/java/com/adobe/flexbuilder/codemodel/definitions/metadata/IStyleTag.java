/*
 * Stand-in for the code model's [Style] metadata tag (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions.metadata;

public interface IStyleTag extends IMetaTag
{
}
