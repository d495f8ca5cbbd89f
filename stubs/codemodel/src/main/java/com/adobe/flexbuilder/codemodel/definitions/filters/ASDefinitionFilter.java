/*
 * Stand-in for the code model's definition filter as the compiler-facing callers name it (the
 * code model can't be had): the same filter, with a class definition as its context.
 */
package com.adobe.flexbuilder.codemodel.definitions.filters;

import com.adobe.flash.compiler.definitions.IClassDefinition;

public class ASDefinitionFilter extends com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter
{
    public ASDefinitionFilter(ClassificationValue classification, SearchScopeValue scope, AccessValue access, IClassDefinition context)
    {
        super(classification, scope, access, context);
    }
}
