/*
 * Stand-in for the code model's declaration modifiers (the code model can't be had); each prints
 * as its keyword.
 */
package com.adobe.flexbuilder.codemodel.common;

public enum ASModifier
{
    STATIC, DYNAMIC, OVERRIDE;

    @Override
    public String toString()
    {
        return name().toLowerCase();
    }
}
