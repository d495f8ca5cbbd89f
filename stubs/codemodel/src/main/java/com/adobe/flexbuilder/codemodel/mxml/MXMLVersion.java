/*
 * Stand-in for the code model's MXML language version (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.mxml;

public enum MXMLVersion
{
    CURRENT
}
