/*
 * Stand-in for the code model's MXML view state definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.mxml;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IState extends IDefinition
{
}
