/*
 * Stand-in for the code model's namespace index (the code model can't be had): the namespaces
 * declared in the project.
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flash.compiler.definitions.INamespaceDefinition;

public interface INamespaceNameIndex
{
    INamespaceDefinition[] getAllNamespaces();
}
