/*
 * Stand-in for the code model's namespace definition (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;

import java.util.Set;

public class NamespaceNode extends DefinitionNode implements INamespace
{
    private final NamespaceClassification fClassification;
    private final String fURI;

    public NamespaceNode(String name, int nameStart, String namespace, Set<ASModifier> modifiers,
            NamespaceClassification classification, String uri, int start, int end)
    {
        super(name, nameStart, namespace, modifiers, start, end);
        fClassification = classification;
        fURI = uri;
    }

    public NamespaceClassification getNamespaceClassification() { return fClassification; }

    public String getURI() { return fURI; }
}
