/*
 * Stand-in for the code model's type definition, a class or an interface (the code model can't be
 * had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

public interface IType extends IDefinition
{
}
