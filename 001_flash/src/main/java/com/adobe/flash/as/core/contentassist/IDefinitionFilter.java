package com.adobe.flash.as.core.contentassist;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

/**
 * Decides whether a definition is offered as a proposal.
 */
public interface IDefinitionFilter
{
    /**
     * Return false to drop the definition; CompoundDefinitionFilter then asks none of its later
     * filters.
     */
    public boolean accept(IDefinition definition);
}
