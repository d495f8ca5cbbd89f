/*
 * Stand-in for the code model's search result (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.search;

public interface IOccurrence
{
}
