/*
 * Stand-in for the code model's MXML type names; none is called (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.mxml;

public interface IMXMLTypeConstants
{
}
