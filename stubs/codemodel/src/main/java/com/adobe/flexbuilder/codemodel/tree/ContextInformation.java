/*
 * Stand-in for the code model's context information (the code model can't be had): the
 * functions whose call holds an offset.
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public class ContextInformation
{
    private final IDefinition[] fDefinitions;

    public ContextInformation(IDefinition[] definitions)
    {
        fDefinitions = definitions;
    }

    public IDefinition[] getDefinitions()
    {
        return fDefinitions;
    }
}
