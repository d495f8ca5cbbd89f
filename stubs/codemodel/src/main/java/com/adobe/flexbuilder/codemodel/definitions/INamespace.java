/*
 * Stand-in for the code model's namespace definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flash.compiler.definitions.INamespaceDefinition;

public interface INamespace extends IDefinition, INamespaceDefinition
{
    enum NamespaceClassification { LOCAL, CLASS_MEMBER, PACKAGE_MEMBER, FILE_MEMBER }

    NamespaceClassification getNamespaceClassification();
}
