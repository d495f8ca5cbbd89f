/*
 * Stand-in for the code model's MXML tag name (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.common;

public class XMLName
{
}
