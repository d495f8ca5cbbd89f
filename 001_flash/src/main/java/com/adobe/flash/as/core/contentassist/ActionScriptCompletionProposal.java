package com.adobe.flash.as.core.contentassist;

import com.adobe.flash.as.core.ASDefinitionLabelProvider;
import com.adobe.flash.as.core.ASType;
import com.adobe.flash.codemodel.authoring.view.DocumentInfo;
import com.adobe.flash.editorcore.contentassist.FlexCompletionProposal;
import com.adobe.flash.editorcore.inserters.AutoInsertData;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * A completion proposal for an ActionScript definition: what kind of hint it is, the qualified
 * names that inserting it may need imported, and the type it evaluates to.
 */
public class ActionScriptCompletionProposal extends FlexCompletionProposal
{
    private final IDefinition fDefinition;
    private ASType fHintType;
    /**
     * applyImport tries these names in the order they were added.
     */
    private final List<String> fImportNames = new ArrayList<String>();
    /**
     * Off by default, so applyImport returns null until setAddImport(true) is called.
     */
    private boolean fAddImport = false;
    private String fDefinitionType;
    private String fMatcherId;

    public ActionScriptCompletionProposal(IDefinition definition, String displayString, String replacementString, ASType hintType)
    {
        // The replacement string is passed to the superclass together with its length.
        super(0, replacementString, 0, 0, replacementString.length(), displayString, null);
        fDefinition = definition;
        fHintType = hintType;
    }

    public ASType getHintType()
    {
        return fHintType;
    }

    public void setHintType(ASType hintType)
    {
        fHintType = hintType;
    }

    public boolean isType(ASType type)
    {
        return fHintType == type;
    }

    public void addQualifiedImportName(String qualifiedName)
    {
        fImportNames.add(qualifiedName);
    }

    public void setAddImport(boolean addImport)
    {
        fAddImport = addImport;
    }

    /**
     * The qualified name of the proposed definition, or null when it has none.
     */
    public String getQualifiedName()
    {
        return fDefinition == null ? null : fDefinition.getQualifiedName();
    }

    /**
     * Records the qualified name of the type the proposal evaluates to.
     */
    public void setDefinitionType(String qualifiedTypeName)
    {
        fDefinitionType = qualifiedTypeName;
    }

    public boolean matchesType(String qualifiedTypeName)
    {
        // A null argument never matches, and neither does any type while none has been recorded.
        return qualifiedTypeName != null && qualifiedTypeName.equals(fDefinitionType);
    }

    public boolean matchesQualifiedName(String qualifiedName)
    {
        // A proposal with no definition has a null qualified name, so it never matches.
        return qualifiedName != null && qualifiedName.equals(getQualifiedName());
    }

    /**
     * Orders by display string, case-sensitive, then by qualified name.
     */
    public int strictCompareTo(ActionScriptCompletionProposal other)
    {
        // Case-sensitive, so "Zeta" sorts before "alpha"; the hint type plays no part in the
        // order.
        int result = getDisplayString().compareTo(other.getDisplayString());
        if (result != 0)
            return result;
        // A missing qualified name counts as "", so it sorts before any named proposal with the
        // same display string.
        String left = getQualifiedName() == null ? "" : getQualifiedName();
        String right = other.getQualifiedName() == null ? "" : other.getQualifiedName();
        return left.compareTo(right);
    }

    /**
     * The display string as the list shows it: a variable with its type ("count : int"), a class or
     * interface with its package ("Helper - util").
     */
    public String getDecoratedDisplayString()
    {
        // The variable's type signature is appended to the plain display string.
        if (fDefinition instanceof IVariable)
            return getDisplayString() + ASDefinitionLabelProvider.getTypeSignature((IVariable) fDefinition, true, true);
        // For a type, the dialog string replaces the display string entirely.
        if (fDefinition instanceof IType)
            return ASDefinitionLabelProvider.getDialogTypeString(fDefinition);
        return getDisplayString();
    }

    void setMatcherId(String matcherId)
    {
        fMatcherId = matcherId;
    }

    @Override
    public String getMatcherId()
    {
        // Falls back to the superclass until ProposalSet.add records the id of the accepting
        // matcher.
        return fMatcherId != null ? fMatcherId : super.getMatcherId();
    }

    /**
     * The import statement that inserting this proposal at offset needs: the first of its names
     * that the document neither imports nor has in its own package. Null when none is needed.
     */
    public AutoInsertData applyImport(int offset, DocumentInfo document)
    {
        // At most one import per call: the first name the document answers for wins, and an empty
        // list gives null.
        if (!fAddImport)
            return null;
        for (String name : fImportNames)
        {
            AutoInsertData data = document.insertImport(name, offset);
            if (data != null)
                return data;
        }
        return null;
    }
}
