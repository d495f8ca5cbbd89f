/*
 * Stand-in for the code model's definition type (the code model can't be had): a named
 * declaration found by the stand-in's declaration scanner.
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTags;

public interface IDefinition extends com.adobe.flash.compiler.definitions.IDefinition
{
    String getName();

    String getShortName();

    String getQualifiedName();

    String getPackageName();

    /** The namespace the definition is declared in: public, private, protected, internal or a user namespace. */
    String getNamespace();

    IMetaTags getMetaTags();

    boolean hasNamespace(String namespace);

    boolean hasModifier(ASModifier modifier);

    boolean isImplicit();
}
