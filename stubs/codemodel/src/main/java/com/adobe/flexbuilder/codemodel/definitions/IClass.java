/*
 * Stand-in for the code model's class definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flash.compiler.definitions.IClassDefinition;

public interface IClass extends IType, IClassDefinition
{
    /** The member of this class (or, by the filter's scope, of its bases) with that name. */
    IDefinition getMemberByName(String name, ASDefinitionFilter filter);

    IClass getBaseClassDefinition(RecursionGuard guard);

    /** True if this class is, extends or implements the type of that qualified name. */
    boolean isInstanceOf(String qualifiedName);
}
