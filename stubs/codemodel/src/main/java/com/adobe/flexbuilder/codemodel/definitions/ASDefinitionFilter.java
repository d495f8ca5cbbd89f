/*
 * Stand-in for the code model's definition filter (the code model can't be had): what kind of
 * definitions a lookup keeps, how far it searches, and which namespaces it may see.
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ASDefinitionFilter
{
    public enum ClassificationValue { ALL, FUNCTIONS, MEMBERS_AND_TYPES }

    public enum SearchScopeValue { ALL_SCOPES, IMMEDIATE_MEMBERS }

    public enum RequireImportsValue { YES, NO }

    /** The namespaces a lookup may see; null sees every namespace. */
    public static class AccessValue
    {
        public static final AccessValue ALL = new AccessValue((String[])null);
        public static final AccessValue PRIVATE = new AccessValue(INamespaceConstants.private_,
                INamespaceConstants.protected_, INamespaceConstants.internal_, INamespaceConstants.public_);
        public static final AccessValue PUBLIC = new AccessValue(INamespaceConstants.public_);

        private final Set<String> fNamespaces;

        private AccessValue(String... namespaces)
        {
            fNamespaces = namespaces == null ? null : new HashSet<String>(Arrays.asList(namespaces));
        }

        /** The rule that sees only the members declared in that namespace. */
        public static AccessValue createAccessRule(com.adobe.flash.compiler.definitions.INamespaceDefinition ns)
        {
            return new AccessValue(((IDefinition)ns).getName());
        }

        public boolean allows(String namespace)
        {
            return fNamespaces == null || fNamespaces.contains(namespace == null ? INamespaceConstants.internal_ : namespace);
        }
    }

    private ClassificationValue fClassification;
    private SearchScopeValue fScope;
    private AccessValue fPrimaryAccess;
    private AccessValue fProjectAccess = AccessValue.PUBLIC;
    private RequireImportsValue fRequireImports = RequireImportsValue.YES;
    private ASModifier fRequiredModifier;
    private Object fContext;

    public ASDefinitionFilter(ClassificationValue classification, SearchScopeValue scope, AccessValue access, Object context)
    {
        fClassification = classification;
        fScope = scope;
        fPrimaryAccess = access;
        fContext = context;
    }

    public void setClassification(ClassificationValue classification) { fClassification = classification; }

    public void setPrimaryAccessRule(AccessValue access) { fPrimaryAccess = access; }

    public void setProjectAccessRule(AccessValue access) { fProjectAccess = access; }

    public void setRequireImports(RequireImportsValue value) { fRequireImports = value; }

    public void setRequiredModifier(ASModifier modifier) { fRequiredModifier = modifier; }

    public ClassificationValue getClassification() { return fClassification; }

    public SearchScopeValue getSearchScope() { return fScope; }

    public AccessValue getPrimaryAccessRule() { return fPrimaryAccess; }

    public AccessValue getProjectAccessRule() { return fProjectAccess; }

    public boolean requiresImports() { return fRequireImports == RequireImportsValue.YES; }

    public ASModifier getRequiredModifier() { return fRequiredModifier; }

    public Object getContext() { return fContext; }
}
