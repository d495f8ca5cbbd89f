/*
 * Stand-in for the code model's resolution cache (the code model can't be had); the stand-in
 * resolves names afresh each time, so the cache holds nothing.
 */
package com.adobe.flexbuilder.codemodel.definitions;

public class ASDefinitionCache
{
}
