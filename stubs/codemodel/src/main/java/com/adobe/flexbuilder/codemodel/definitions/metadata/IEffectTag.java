/*
 * Stand-in for the code model's [Effect] metadata tag (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions.metadata;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;

public interface IEffectTag extends IMetaTag
{
    IEventTag resolveEventTag(ASDefinitionCache cache);
}
