/*
 * Stand-in for the code model's completion information (the code model can't be had): what kind
 * of name is being typed at an offset, where it starts, and for a member access the members.
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;

public class CompletionInformation
{
    public enum CompletionCategory
    {
        LOCAL, MEMBER_ACCESS, PACKAGE_NAME, IMPORTED_PACKAGE, RETURN_VALUE, FUNCTION_CALL_ARGUMENT,
        CONSTRUCTOR_NAME, OVERRIDE_FUNCTION_NAME, EVENT_LISTENERS, STYLES, NAMESPACES, TYPED_COLLECTION_TYPE
    }

    private final CompletionCategory fCategory;
    private final int fReplacementOffset;
    private final IDefinition[] fDefinitions;
    private final IASNode fContextNode;
    private final boolean fStaticContext;

    public CompletionInformation(CompletionCategory category, int replacementOffset, IDefinition[] definitions,
            IASNode contextNode, boolean staticContext)
    {
        fCategory = category;
        fReplacementOffset = replacementOffset;
        fDefinitions = definitions;
        fContextNode = contextNode;
        fStaticContext = staticContext;
    }

    public CompletionCategory getCategory() { return fCategory; }

    public int getReplacementOffset() { return fReplacementOffset; }

    public IDefinition[] getDefinitions() { return fDefinitions; }

    public IASNode getContextNode() { return fContextNode; }

    /** True inside a static function, where only static members are in reach. */
    public boolean isStaticContext() { return fStaticContext; }

    /** The namespace of a "ns::" qualifier; the stand-in's scanner reads none. */
    public INamespace getNamespace() { return null; }
}
