/*
 * Stand-in for the code model's interface definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

public interface IInterface extends IType
{
    boolean isInstanceOf(String qualifiedName);
}
