/*
 * Stand-in for the ActionScript compiler's project type, which can't be had; the code-model
 * stand-in's project is its own compiler project.
 */
package com.adobe.flash.compiler.projects;

public interface ICompilerProject
{
}
