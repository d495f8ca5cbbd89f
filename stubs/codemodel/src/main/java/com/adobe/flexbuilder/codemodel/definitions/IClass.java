/*
 * Stand-in for the code model's class definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flash.compiler.definitions.IClassDefinition;

public interface IClass extends IDefinition, IClassDefinition
{
    /** The member of this class (or, by the filter's scope, of its bases) with that name. */
    IDefinition getMemberByName(String name, ASDefinitionFilter filter);
}
