package com.adobe.flash.as.core.contentassist;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs definitions through filters in the order they were added; a definition is kept only if
 * every filter accepts it. A filter may keep state (such as the duplicates seen), so it sees the
 * definitions in their order, and stops seeing one as soon as an earlier filter refused it.
 */
public class CompoundDefinitionFilter
{
    private final IDefinition[] fDefinitions;
    private final List<IDefinitionFilter> fFilters = new ArrayList<IDefinitionFilter>();

    public CompoundDefinitionFilter(IDefinition[] definitions)
    {
        // The array is held, not copied, so filter() reads its contents as they are when it is
        // called.
        fDefinitions = definitions;
    }

    public CompoundDefinitionFilter(IDefinition[] definitions, IDefinitionFilter[] filters)
    {
        this(definitions);
        fFilters.addAll(Arrays.asList(filters));
    }

    public void addFilter(IDefinitionFilter filter)
    {
        fFilters.add(filter);
    }

    public IDefinition[] filter()
    {
        List<IDefinition> accepted = new ArrayList<IDefinition>();
        for (IDefinition definition : fDefinitions)
        {
            boolean keep = true;
            // Stops at the first refusal, so later filters, stateful ones included, never see that
            // definition.
            for (int i = 0; keep && i < fFilters.size(); i++)
                keep = fFilters.get(i).accept(definition);
            if (keep)
                accepted.add(definition);
        }
        // Kept definitions stay in input order; with no filters every definition is kept.
        return accepted.toArray(new IDefinition[accepted.size()]);
    }
}
