/*
 * Stand-in for the code model's metadata of a definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions.metadata;

public interface IMetaTags
{
    IMetaTag getTagByName(String name);

    IMetaTag[] getTagsByName(String name);
}
