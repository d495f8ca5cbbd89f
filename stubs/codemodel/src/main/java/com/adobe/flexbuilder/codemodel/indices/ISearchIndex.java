/*
 * Stand-in for the code model's search index; the product's configuration allows none here (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

public interface ISearchIndex
{
}
