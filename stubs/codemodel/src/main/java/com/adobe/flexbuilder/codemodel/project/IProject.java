/*
 * Stand-in for the code model's project (the code model can't be had): the files of its source
 * and class paths, scanned, and indexes over them.
 */
package com.adobe.flexbuilder.codemodel.project;

import com.adobe.flash.compiler.projects.ICompilerProject;

public interface IProject
{
    /** The index kept under that key: "className", "interfaceName", "packageName", "qualifiedNameIndex", "namespaceIndex". */
    Object getIndex(String key);

    ICompilerProject getCompilerProject();
}
