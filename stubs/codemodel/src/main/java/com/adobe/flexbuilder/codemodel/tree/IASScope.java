/*
 * Stand-in for the code model's scope (the code model can't be had): what a block sees.
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

import java.util.List;

public interface IASScope
{
    /** Adds the definitions visible here that pass the filter, innermost first. */
    void findAllDefinitions(ASDefinitionFilter filter, ASDefinitionCache cache, List<IDefinition> definitions);
}
