/*
 * Stand-in for the ActionScript compiler's namespace definition type, which can't be had.
 */
package com.adobe.flash.compiler.definitions;

public interface INamespaceDefinition extends IDefinition
{
    /** The namespace's URI as written in its declaration, quotes included, or null. */
    String getURI();
}
