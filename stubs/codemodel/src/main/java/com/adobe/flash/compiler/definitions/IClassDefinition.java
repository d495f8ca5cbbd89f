/*
 * Stand-in for the ActionScript compiler's class definition type, which can't be had; the
 * code-model stand-in's classes implement it.
 */
package com.adobe.flash.compiler.definitions;

public interface IClassDefinition extends IDefinition
{
}
