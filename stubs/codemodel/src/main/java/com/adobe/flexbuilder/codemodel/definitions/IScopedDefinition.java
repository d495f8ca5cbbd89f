/*
 * Stand-in for the code model's definition that holds a scope of its own (the code model can't be
 * had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

public interface IScopedDefinition extends IDefinition
{
}
