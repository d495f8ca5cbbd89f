/*
 * Stand-in for the code model's search filter (the code model can't be had); the stand-in keeps
 * no search index, so nothing searches with it.
 */
package com.adobe.flexbuilder.codemodel.search;

public class SearchFilter
{
    public SearchFilter(boolean references, boolean declarations, boolean overrides, int limit)
    {
    }
}
