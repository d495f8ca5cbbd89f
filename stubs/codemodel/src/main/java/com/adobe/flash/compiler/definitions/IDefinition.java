/*
 * Stand-in for the ActionScript compiler's definition type, which can't be had: where a
 * definition's name stands in its source file. The code-model stand-in's definitions implement it.
 */
package com.adobe.flash.compiler.definitions;

import com.adobe.flash.compiler.projects.ICompilerProject;

public interface IDefinition
{
    int getNameStart();

    int getNameEnd();

    String getContainingSourceFilePath(ICompilerProject project);
}
