/*
 * Stand-in for the code model's metadata tag (the code model can't be had); the stand-in's
 * scanner reads no metadata.
 */
package com.adobe.flexbuilder.codemodel.definitions.metadata;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IMetaTag extends IDefinition
{
    String getValue(String key);
}
