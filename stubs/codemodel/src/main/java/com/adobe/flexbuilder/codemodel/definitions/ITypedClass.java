/*
 * Stand-in for the code model's parameterized class (Vector.<T>) (the code model can't be had);
 * the stand-in's scanner makes none.
 */
package com.adobe.flexbuilder.codemodel.definitions;

public interface ITypedClass extends IType
{
}
