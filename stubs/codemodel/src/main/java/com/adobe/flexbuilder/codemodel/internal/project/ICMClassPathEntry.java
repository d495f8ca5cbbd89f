/*
 * Stand-in for the code model's class path entry settings (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.internal.project;

public interface ICMClassPathEntry
{
}
