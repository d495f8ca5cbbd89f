/*
 * Stand-in for the code model's function argument (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

public interface IArgument extends IVariable
{
    /** The default value as written, or null. */
    String getDefaultValue();
}
