/*
 * Stand-in for the code model's definition type (the code model can't be had): a named
 * declaration found by the stand-in's declaration scanner.
 */
package com.adobe.flexbuilder.codemodel.definitions;

public interface IDefinition extends com.adobe.flash.compiler.definitions.IDefinition
{
    String getName();

    String getQualifiedName();
}
