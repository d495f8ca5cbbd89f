/*
 * Stand-in for the code model's project (the code model can't be had): the files of its source
 * and class paths, scanned, and indexes over them.
 */
package com.adobe.flexbuilder.codemodel.project;

import com.adobe.flash.compiler.projects.ICompilerProject;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IProjectRootNode;

import org.eclipse.core.runtime.IPath;

public interface IProject
{
    /** The index under that key ("className", "packageName", "qualifiedNameIndex", "namespaceIndex"), or null. */
    Object getIndex(String key);

    ICompilerProject getCompilerProject();

    /** The file node of that path, or null if the project holds no such file. */
    IASNode findFileNodeInProject(IPath path);

    IProjectSpecification getSpecification();

    IProjectRootNode getTreeBaseNode();
}
