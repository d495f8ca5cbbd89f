/*
 * Computes code-completion proposals and call-signature hints for an ActionScript editor.
 * computeCompletionProposals reads the text before the caret and decides from the proposal state
 * and the preceding characters whether to answer at all. It then asks the document's offset
 * information for a completion category and hands off to builders for locals, overrides, package
 * names, events, styles, namespaces or member definitions. Definitions pass through the filter
 * classes, become proposals in getFunctionProposal, getVariableProposal or getTypeProposal, get
 * their replacement range from adaptProposalForDisplay, and are ordered inside a ProposalSet by
 * one of the sorter comparators. fOffset and fNodeOffset hold the request's positions: they are
 * set at the start of each request and reset to 0 in finally blocks, so the builders only give
 * meaningful results while a request is running.
 */
package com.adobe.flash.as.core.contentassist;

import com.adobe.flash.as.core.ASDefinitionLabelProvider;
import com.adobe.flash.as.core.ASType;
import com.adobe.flash.as.core.IASDataProvider;
import com.adobe.flash.as.core.document.IASModel;
import com.adobe.flash.codemodel.authoring.view.DocumentInfo;
import com.adobe.flash.codemodel.authoring.view.DocumentView;
import com.adobe.flash.codemodel.authoring.view.LineInfo;
import com.adobe.flash.editorcore.contentassist.AbstractCachingCompletionProcessor;
import com.adobe.flash.editorcore.contentassist.FlexCompletionProposal;
import com.adobe.flash.editorcore.contentassist.FlexProposalState;
import com.adobe.flash.editorcore.contentassist.ICompletionProposal;
import com.adobe.flash.editorcore.contentassist.IContextInformation;
import com.adobe.flash.editorcore.contentassist.ITypeConstants;
import com.adobe.flash.editorcore.matching.CamelCaseMatcher;
import com.adobe.flash.editorcore.matching.CompositeFlexNameMatcher;
import com.adobe.flash.editorcore.matching.IFlexNameMatcher;
import com.adobe.flash.editorcore.matching.StartsWithMatcher;
import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.DefaultMXMLProvider;
import com.adobe.flexbuilder.codemodel.common.IASIdentifierAnalyzer;
import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IInterface;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.ITypedClass;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.definitions.RecursionGuard;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IEventTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTags;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IStyleTag;
import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagEventAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagInformation;
import com.adobe.flexbuilder.codemodel.indices.ITagInformationIndex;
import com.adobe.flexbuilder.codemodel.indices.ITagStyleAttribute;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.tree.ASOffsetInformation;
import com.adobe.flexbuilder.codemodel.tree.CompletionInformation;
import com.adobe.flexbuilder.codemodel.tree.CompletionInformation.CompletionCategory;
import com.adobe.flexbuilder.codemodel.tree.ContextInformation;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IArrayIndexExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.codemodel.tree.IFunctionCallExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IIdentifierNode;
import com.adobe.flexbuilder.codemodel.tree.IOperatorExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main controller/logic for generating content assist suggestion
 * 
 *
 */
public class ActionScriptCompletionProcessor extends
           AbstractCachingCompletionProcessor
{
    /**
     * Comparator used to sort possible code content assist possibilities. 
     * 
     */
    private static class ProposalSorter implements Comparator<ActionScriptCompletionProposal>
    {
        /**
         * When true (a member-access completion such as "obj."), the early ranking of static
         * variables and static functions is skipped, and they are ranked after packages instead,
         * just ahead of namespaces.
         */
        private boolean fMemberAccessMode;
        /**
         * Qualified names imported at the caret. They are read only by sortMatchingTLDefinitions,
         * to break ties between definitions that share a short name.
         */
        private HashSet<String> fImports;

        /**
         * Copies the import list into a HashSet so each tie-break lookup is a hash probe rather
         * than a list scan. A null list makes the HashSet constructor throw, so callers must pass
         * a list, even an empty one.
         */
        public ProposalSorter(List<String> imports, boolean memberAccessMode)
        {
           this.fMemberAccessMode = memberAccessMode;
           this.fImports = new HashSet<String>(imports);
        }
        
        /**
         * Same as the two-argument form with member-access mode off, so static variables and
         * static functions rank near the top.
         */
        public ProposalSorter(List<String> imports)
        {
           this.fMemberAccessMode = false;
           this.fImports = new HashSet<String>(imports);
        }
        
        /**
         * Ranks proposals by a fixed chain of kind checks and stops at the first check that
         * separates the pair. The resulting order is camel-case matches first, then arguments,
         * locals, static variables (outside member access), member variables, member and
         * overridden functions, static functions (outside member access), package variables,
         * package functions, classes and interfaces, packages, static members (in member access),
         * namespaces, and local namespaces. Within one kind, compareTo decides. Classes,
         * interfaces and static members that compare equal go to sortMatchingTLDefinitions.
         */
        @Override
        public int compare(ActionScriptCompletionProposal left, ActionScriptCompletionProposal right)
        {
           // The matcher id recorded on each proposal is compared as text. A camel-case hit beats
           // a hit from any other matcher, whatever the kinds of the two proposals, because this
           // check runs before all the kind checks.
           if (left.getMatcherId().equals("CamelCaseMatcher") && !right.getMatcherId().equals("CamelCaseMatcher"))
              return -1;
           if (!left.getMatcherId().equals("CamelCaseMatcher") && right.getMatcherId().equals("CamelCaseMatcher"))
              return 1;
           // A VOID proposal sinks below everything, with one exception: a class or interface
           // whose name starts with 'V' or 'v' ranks after it. For example, with "v" typed, void
           // goes ahead of a class named "Vector" but after a local "value".
           if (left.isType(ASType.VOID))
           {
              if(right.isType(ASType.CLASS) || right.isType(ASType.INTERFACE))
              {
                 switch (right.getName().charAt(0))
                 {
                   case 'V':
                   case 'v':
                      return -1;
                   default:
                      break;
                 }                  
              }
              return 1;
           }
             
           // Mirror of the VOID case above with the sides swapped, so that the result is reversed
           // for the same pair.
           if (right.isType(ASType.VOID))
           {
              if (left.isType(ASType.CLASS) || left.isType(ASType.INTERFACE))
              {
                 switch (left.getName().charAt(0))
                 {
                    case 'V':
                    case 'v':
                       return 1;
                    default:
                       break;
                 }
              }
              return -1;
           }

           // Function arguments outrank every remaining kind. Two arguments are ordered by the
           // proposals' own compareTo.
           if (left.isType(ASType.ARGUMENT))
           {
              if (right.isType(ASType.ARGUMENT))
                 return left.compareTo(right);
              return -1;
           }
           if (right.isType(ASType.ARGUMENT))
              return 1;
           // Local variables come next, directly after arguments.
           if (left.isType(ASType.LOCAL_VARIABLE))
           {
              if (right.isType(ASType.LOCAL_VARIABLE))
                 return left.compareTo(right);
              return -1;
           }
           if (right.isType(ASType.LOCAL_VARIABLE))
              return 1;
           // Outside member access, static variables rank right after locals. Two statics with
           // equal compareTo results are separated by qualified name and import status.
           if (!fMemberAccessMode && left.isType(ASType.STATIC_VARIABLE))
           {
              if (right.isType(ASType.STATIC_VARIABLE))
              {
                 int compareTo = left.compareTo(right);
                 if (compareTo == 0)
                    return sortMatchingTLDefinitions(left, right);
                 return compareTo;
              }
              return -1;
           }
           if (!fMemberAccessMode && right.isType(ASType.STATIC_VARIABLE))
           {
              return 1;
           }
           // Member variables rank above every function kind and every top-level definition.
           if (left.isType(ASType.MEMBER_VARIABLE))
           {
              if (right.isType(ASType.MEMBER_VARIABLE))
                 return left.compareTo(right);
              return -1;
           }
           if (right.isType(ASType.MEMBER_VARIABLE))
              return 1;
           // This branch handles a left side that is not a member or overridden function. Any
           // member or overridden function on the right therefore wins, which places member
           // functions just after member variables.
           if (!left.isType(ASType.MEMBER_FUNCTION)
                 && !left.isType(ASType.OVERRIDDEN_FUNCTION))
           {
              if (right.isType(ASType.MEMBER_FUNCTION) || right.isType(ASType.OVERRIDDEN_FUNCTION))
                 return 1;
              // Static functions get their early slot only outside member access. In member access
              // they are ranked later, in the fMemberAccessMode block.
              if (!fMemberAccessMode)
              {
                 if (left.isType(ASType.STATIC_FUNCTION))
                 {
                    if (right.isType(ASType.STATIC_FUNCTION))
                    {
                       int compareTo = left.compareTo(right);
                       if (compareTo == 0)
                          return sortMatchingTLDefinitions(left, right);
                       return compareTo;
                    }
                    return -1;
                 }
                 if (right.isType(ASType.STATIC_FUNCTION))
                    return 1;
              }
              // Package-level variables, then package-level functions, then classes and
              // interfaces, then packages follow in that fixed order.
              if (left.isType(ASType.PACKAGE_VARIABLE))
              {
                 if (right.isType(ASType.PACKAGE_VARIABLE))
                    return left.compareTo(right);
                 return -1;
              }
              if (right.isType(ASType.PACKAGE_VARIABLE))
                 return 1;
              if (left.isType(ASType.PACKAGE_FUNCTION))
              {
                 if (right.isType(ASType.PACKAGE_FUNCTION))
                    return left.compareTo(right);
                 return -1;
              }
              if (right.isType(ASType.PACKAGE_FUNCTION))
                 return 1;
              if (left.isType(ASType.CLASS) || left.isType(ASType.INTERFACE))
              {
                 if (right.isType(ASType.CLASS) || right.isType(ASType.INTERFACE))
                 {
                    int compareTo = left.compareTo(right);
                    if (compareTo == 0)
                       return sortMatchingTLDefinitions(left, right);
                    return compareTo;
                 }
                 return -1;
              }
              if (right.isType(ASType.CLASS) || right.isType(ASType.INTERFACE))
                 return 1;
              if (left.isType(ASType.PACKAGE))
              {
                 if (right.isType(ASType.PACKAGE))
                    return left.compareTo(right);
                 return -1;
              }
              if (right.isType(ASType.PACKAGE))
                 return 1;
              // In member access, static variables and static functions are ranked here, after
              // packages and before namespaces. Equal names are again tie-broken by
              // sortMatchingTLDefinitions.
              if (fMemberAccessMode)
              {
                 if (left.isType(ASType.STATIC_VARIABLE))
                 {
                    if (right.isType(ASType.STATIC_VARIABLE))
                    {
                       int compareTo = left.compareTo(right);
                       if (compareTo == 0)
                          return sortMatchingTLDefinitions(left, right);
                       return compareTo;
                    }
                    return -1;
                 }
                 if (right.isType(ASType.STATIC_VARIABLE))
                    return 1;
                 if (left.isType(ASType.STATIC_FUNCTION))
                 {
                    if (right.isType(ASType.STATIC_FUNCTION))
                    {
                       int compareTo = left.compareTo(right);
                       if (compareTo == 0)
                          return sortMatchingTLDefinitions(left, right);
                       return compareTo;
                    }
                    return -1;
                 }
                 if (right.isType(ASType.STATIC_FUNCTION))
                    return 1;
              }
              // Namespaces, then local namespaces. Anything left, such as proposals of kind OTHER,
              // is ordered by compareTo alone.
              if (left.isType(ASType.NAMESPACE))
              {
                 if (right.isType(ASType.NAMESPACE))
                    return left.compareTo(right);
                 return -1;
              }
              if (right.isType(ASType.NAMESPACE))
                 return 1;
              if (left.isType(ASType.LOCAL_NAMESPACE))
              {
                 if (right.isType(ASType.LOCAL_NAMESPACE))
                    return left.compareTo(right);
                 return -1;
              }
              if (right.isType(ASType.LOCAL_NAMESPACE))
                 return 1;
              return left.compareTo(right);
           }
           // Here left is a member or overridden function. It loses only to the kinds already
           // handled above, so against any other right-hand kind it wins. Against another member
           // function, compareTo decides.
           if (right.isType(ASType.MEMBER_FUNCTION) || right.isType(ASType.OVERRIDDEN_FUNCTION))
              return left.compareTo(right);
           return -1;
        }
        
        /**
         * Tie-break for proposals whose names compare equal, such as two classes named Event from
         * packages a and b. A proposal without a qualified name sorts after the other one. An
         * imported right side wins, even when the left is imported too. Otherwise an imported left
         * wins. Failing both, the qualified names are compared as text, so a.Event comes before
         * b.Event.
         */
        private int sortMatchingTLDefinitions(ActionScriptCompletionProposal left, ActionScriptCompletionProposal right)
        {
            if(left.getQualifiedName() == null) return 1;
            if(right.getQualifiedName() == null) return -1;
            
            // prefer things that are already imported
            if(fImports.contains(right.getQualifiedName())) return 1;
            if(fImports.contains(left.getQualifiedName())) return -1;
            
            return left.getQualifiedName().compareTo(right.getQualifiedName());
        }
    }
    
    /**
     * Simple comparator that uses the comparision string
     *
     */
    private static class StringBasedProposalSorter implements
        Comparator<ActionScriptCompletionProposal>
    {
        /**
         * Orders proposals only by strictCompareTo, with no kind ranking. It is used for override,
         * event, style and namespace lists.
         */
        @Override
        public int compare(ActionScriptCompletionProposal o1, ActionScriptCompletionProposal o2)
        {
            return o1.strictCompareTo(o2);
        }
    }
    
    /**
     * Specialized sorting class that places related types at the top
     * 
     *
     */
    private class TypeAwareProposalSorter extends ProposalSorter
    {
        /**
         * Qualified name of the expected type, such as the declared type of the variable being
         * assigned with new, or the return type of the enclosing function.
         */
        private String fQualifiedName;
        /**
         * Selects the match test: true uses matchesType, false uses matchesQualifiedName.
         */
        private boolean fTypes;
        
        /**
         * Constructor
         * 
         * @param qualifiedName to match to
         */
        public TypeAwareProposalSorter(List<String> imports, String qualifiedName)
        {
            // Delegates to the import-only ProposalSorter constructor, so the base ordering runs
            // with member-access mode off.
            super(imports);
            this.fQualifiedName = qualifiedName;
            this.fTypes = false;
        }
        
        /**
         * Constructor
         * 
         * @param qualifiedName type name to match on
         * @param types if true, sort by all types that match as true. Otherwise, only look at the qualified name of the proposal
         */
        public TypeAwareProposalSorter(List<String> imports, String qualifiedName, boolean types)
        {
            this(imports, qualifiedName);
            fTypes = types;
        }
        
        /**
         * Proposals matching the expected type go ahead of all others, and the base ProposalSorter
         * orders the rest. When fTypes is false, two matching proposals compare as 0, leaving
         * their relative order to the containing set. When fTypes is true, two matching proposals
         * are still ranked by kind. For example, when completing a return value of type a.Sprite,
         * local variables of that type appear before unrelated arguments.
         */
        @Override
        public int compare(ActionScriptCompletionProposal left, ActionScriptCompletionProposal right)
        {
            boolean leftMatch = fTypes ? left.matchesType(fQualifiedName) : left.matchesQualifiedName(fQualifiedName); 
            boolean rightMatch = fTypes ? right.matchesType(fQualifiedName) : right.matchesQualifiedName(fQualifiedName); 

            if(leftMatch && rightMatch)
            {
                if(fTypes) return super.compare(left,right);
                return 0;
            }

            if(leftMatch) return -1;
            if(rightMatch) return 1;
            
            return super.compare(left,right);
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Helpers
    //
    //--------------------------------------------------------------------------
    
    /**
     * Helper to return a string based proposal comparator
     * @return comparator
     */
    public static Comparator<ActionScriptCompletionProposal> getStringBasedComparator()
    {
        // Returns a new, stateless comparator on each call, so callers may keep or share it.
        return new StringBasedProposalSorter();
    }
    
    //--------------------------------------------------------------------------
    //
    // Filters
    //
    //--------------------------------------------------------------------------
    
    /**
     * Filter constructors and implicit definitions
     * 
     *
     */
    private class ImplicitOrConstructorFilter implements IDefinitionFilter
    {
        /**
         * Rejects constructors and implicit definitions, leaving only names a user can write at
         * the caret.
         */
        @Override
        public boolean accept(IDefinition definition)
        {
            if(definition instanceof IFunction && ((IFunction)definition).isConstructor())
                return false;
            if(definition.isImplicit()) return false;
            return true;
        }
    }
    
    /**
     * Remove built-in namespaces for easy suggestions
     * 
     *
     */
    private class NamespaceFilter implements IDefinitionFilter
    {
        /**
         * Removes the four built-in access namespaces by exact short-name comparison (compareTo
         * equal to 0) and passes through user-defined namespaces and every non-namespace
         * definition.
         */
        @Override
        public boolean accept(IDefinition definition)
        {
            // get rid of the built-in namespaces
            if (definition instanceof INamespace)
            {
                String ns = definition.getShortName();
                if(ns.compareTo(INamespaceConstants.private_) == 0) return false;
                if(ns.compareTo(INamespaceConstants.public_) == 0) return false;
                if(ns.compareTo(INamespaceConstants.protected_) == 0) return false;
                if(ns.compareTo(INamespaceConstants.internal_) == 0) return false;
            }
            return true;
        }        
    }
    
    /**
     * Keeps the first function seen for each signature key and rejects later ones with the same
     * key. The set lives in the instance, so a fresh filter is created for each request; reusing
     * one would also reject functions seen in earlier requests.
     */
    private class DuplicateFunctionFilter implements IDefinitionFilter
    {
        private Set<String> fMethods;
        
        public DuplicateFunctionFilter ()
        {
            fMethods = new HashSet<String>();
        }
        @Override
        public boolean accept(IDefinition definition)
        {
            // The key is the namespace text, a space, and the name. Ordinary functions also get
            // ":" and their return type, and functions that are neither class nor interface
            // members also get their classification. For example, a getter and a setter both named
            // width in the same namespace produce the same key "public width", so only the first
            // is kept. A class method and an interface method with the same name and return type
            // also collapse to one entry.
            if(definition instanceof IFunction)
            {
                IFunction function = (IFunction)definition;
                StringBuilder functionStringBuffer = new StringBuilder();
                functionStringBuffer.append(String.valueOf(definition.getNamespace()) + " ");
                functionStringBuffer.append(function.getName()); // append the string 
                if (definition instanceof IFunction && !((IFunction)definition).isGetter() && !((IFunction)definition).isSetter())
                {
                    functionStringBuffer.append(":"); // append the string 
                    functionStringBuffer.append(function.getReturnType());
                }
                if (function.getFunctionClassification() != IFunction.FunctionClassification.CLASS_MEMBER && function.getFunctionClassification() != IFunction.FunctionClassification.INTERFACE_MEMBER)
                    functionStringBuffer.append(function.getFunctionClassification());
                String functionString = functionStringBuffer.toString();
                if (fMethods.contains(functionString)) 
                {
                    return false;
                } else 
                {
                    fMethods.add(functionString);
                    return true;
                }
            }
            return true;
        }
        
    }
    
    /**
     * Drops packages that have no members visible with private access from the package's parent. A
     * null member array keeps the package, as do all non-package definitions.
     */
    private class EmptyPackageFilter implements IDefinitionFilter
    {
        @Override
        public boolean accept(IDefinition definition)
        {
            if (definition instanceof IPackage)
            {
                IPackage pkg = (IPackage)definition;
                if(pkg != null)
                {
                    ASDefinitionFilter filter = new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL, ASDefinitionFilter.SearchScopeValue.ALL_SCOPES, ASDefinitionFilter.AccessValue.PRIVATE, pkg.getParent());
                    IDefinition[] members = pkg.getAllMembers(filter);    // all package definitions
                    if (members != null)
                    {
                        if (members.length != 0)
                        {
                            return true; // There are members of this package that are accesible
                        } else
                        {
                            return false; // no accessible members
                        }
                    }
                }
            } 
            return true; // If not a package, accept this proposal
        }
        
    }
    
    //--------------------------------------------------------------------------
    //
    // Class Properties and Data
    //
    //--------------------------------------------------------------------------
    /**
     * Pattern checking for "safe" previous keywords that we should show code 
     * content assistance for
     */
    private static final Pattern spacePrefixPattern = Pattern.compile("(new|implements|extends|namespace|import|package|as|is|,|:|function|get|set|with|addEventListener\\s*[(]|removeEventListener\\s*[(])\\s++$");
    
    /**
     * Pattern for finding the whitespace at the end of a line
     */
    private static final Pattern spaceEOLPattern = Pattern.compile("\\s++$");
    
    /**
     * Matches a line that is empty or whitespace only. computeCompletionProposals uses it to skip
     * blank lines upward when looking for the last real code before the caret.
     */
    private static final Pattern emptyLinePattern = Pattern.compile("^\\s*$");
    
    /**
     * Current state 
     */
    private FlexProposalState fState = FlexProposalState.UNKNOWN_STATE;
    
    /**
     * Offset within the document where we're deriving code content assistance from
     */
    private int fOffset = 0;
    
    /**
     * Offset to jump to for getting content assist requests
     */
    private int fNodeOffset = 0;
    
    /**
     * View for ActionScript document content assistance displays
     */
    private DocumentView fActiveView = null;
    
    /**
     * Fuzzy field matcher
     */
    private CompositeFlexNameMatcher fMatcher;
    
    /**
     * Names of built-in types. When an override prototype is built, argument and return types
     * listed here are skipped, so no import is proposed for them.
     */
    private static final HashSet<String> BUILTINS = new HashSet<String>(Arrays.asList(ITypeConstants.BUILT_INS));
    
    //--------------------------------------------------------------------------
    //
    // Test data access
    //
    //--------------------------------------------------------------------------    
    public void setActiveView(DocumentInfo docInfo)
    {
        // Swaps the document info inside the single view created by the constructor. The view
        // object itself is never replaced.
        fActiveView.setInfo(docInfo);
    }
    
    /**
     * Detaches the document. After this, any request that reads the view fails or takes its
     * fallback paths until a new document is set.
     */
    public void clearActiveView()
    {
        fActiveView.setInfo(null);
    }
    
    /**
     * Builds a composite matcher with the camel-case matcher added before the starts-with matcher.
     * The camel-case matcher's id is the one ProposalSorter puts first. A new instance is returned
     * on each call, and the constructor casts it back to its concrete type.
     */
    public static IFlexNameMatcher getNameMatcher()
    {
        CompositeFlexNameMatcher matcher = new CompositeFlexNameMatcher();
        matcher.addMatcher(new CamelCaseMatcher());
        matcher.addMatcher(new StartsWithMatcher());
        return matcher;
    }
    
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    /**
     * Constructor
     */
    public ActionScriptCompletionProcessor()
    {
        // The view and the matcher are created once per processor and kept for its lifetime. Only
        // the view's document info changes.
        fActiveView = new DocumentView();
        fMatcher = (CompositeFlexNameMatcher)getNameMatcher();
    }
    
    //--------------------------------------------------------------------------
    //
    // Member handlers
    //
    //--------------------------------------------------------------------------
    
    /*
     * Converts a camel-case event name to constant format (e.g. itemClick -> ITEM_CLICK)
     */
    private String getEventNameForConstant(String eventName)
    {
        // The buffer is twice the input length because each character produces at most two: an
        // underscore plus the uppercase letter. For example, itemClick becomes ITEM_CLICK. A name
        // starting with an uppercase letter gets a leading underscore, so Click becomes _CLICK.
        // Characters without case, such as digits, are copied unchanged.
        char[] constantName = new char[eventName.length() * 2];
        int constantIndex = 0;
        for (int i = 0; i < eventName.length(); i++) 
        {
            char eventChar = eventName.charAt(i);
            if (Character.isUpperCase(eventChar))
            {
                constantName[constantIndex++] = '_';
                constantName[constantIndex++] = eventChar;
            } else 
            {
                constantName[constantIndex++] = Character.toUpperCase(eventChar);
            }
        }
        return new String(constantName, 0, constantIndex);
    }
    
    /**
     * Given a function definition, creates a proposal for AS3, with the ability
     * to choose between just the name of the proposal, the full prototype including arguments, 
     * or just the fully qualified name
     */
    protected ActionScriptCompletionProposal getFunctionProposal(IFunction functionNode, boolean insertPrototype, boolean insertNameOnly)
    {
        // Display text starts as the name plus the argument signature. Replacement text starts as
        // the bare name, and parentheses are then added depending on the arguments and the current
        // line.
        String displayString = functionNode.getName();
        String replacementString = displayString;
        IVariable[] arguments = functionNode.getArguments();
        ASType type = ASDefinitionLabelProvider.getType(functionNode);
        displayString = displayString + ASDefinitionLabelProvider.getArgumentSignature(functionNode);

        // A function with arguments gets only "(" so the user types the arguments next.
        if (arguments != null && arguments.length > 0)
        {
            replacementString = replacementString.concat("(");
        } else
        {
            // For a function with no arguments, the parentheses on the whole trimmed caret line,
            // including text after the caret, are counted. A net balance of -1 means one ')' is
            // unmatched, for example on the line "go)", so only "(" is added. Any other balance
            // adds "()". If reading the line throws, the replacement stays as the bare name.
            try
            {
                DocumentInfo doc = getActiveView().getInfo();
                LineInfo region = doc.getLineInformationOfOffset(fOffset);
                String string = doc.get(region.getOffset(), region.getLength()).trim();
                int balance = 0;
                for (int i = 0; i < string.length(); i++)
                {
                    switch(string.charAt(i))
                    {
                        case '(': balance++; break;
                        case ')': balance--; break;
                    }
                }
                if (balance == -1)
                {
                    replacementString = replacementString.concat("(");
                } else
                {
                    replacementString = replacementString.concat("()");
                }
            } catch (Exception e) {}
        }
        String returnTypeSignature = ASDefinitionLabelProvider.getReturnTypeSignature(functionNode, true, true);
        // The two flags pick one of three shapes. insertPrototype inserts the full signature and
        // its return type, as used for overrides. insertNameOnly uses the bare name for both
        // display and replacement. Otherwise the display gains the return type signature while the
        // replacement keeps the name with its parentheses.
        if (insertPrototype) // if its an override function, and just ctrl space before typing or selecting anything, get prototype
        {
            replacementString = displayString;
            // The replacement uses the four-argument form of getReturnTypeSignature with false as
            // the last argument, so it can differ from the display's return signature built at
            // 649.
            replacementString = replacementString + ASDefinitionLabelProvider.getReturnTypeSignature(functionNode, true, true, false);
            displayString = displayString + returnTypeSignature;
        } else
        if (insertNameOnly)  // if its an override function and its selected, just insert the name, but show the return signature
        {
            displayString = displayString + returnTypeSignature;
            replacementString = functionNode.getName();
            displayString = functionNode.getName();
        } else
        {
            displayString = displayString + returnTypeSignature;
        }
        ActionScriptCompletionProposal proposal = new ActionScriptCompletionProposal(functionNode, displayString, replacementString, type);
        // For an override prototype, every argument type and the return type that is not built in
        // and resolves to a type is queued as an import. Types that do not resolve are skipped
        // without error. A void return is skipped explicitly. A single cache is shared by all
        // these lookups.
        if (insertPrototype) // if its an override function, and just ctrl space before typing or selecting anything, get prototype
        {
            ASDefinitionCache cache = new ASDefinitionCache();
            if (arguments != null)
            {
                for (int i = 0; i < arguments.length; i++)
                {
                    if (BUILTINS.contains(arguments[i].getVariableType()))
                        continue;
                    IType resolvedType = arguments[i].resolveVariableType(cache);
                    if (resolvedType != null)
                    {
                        proposal.addQualifiedImportName(resolvedType.getQualifiedName());
                        proposal.setAddImport(true);
                    }
                }
            }
            
            if (!BUILTINS.contains(functionNode.getReturnType()) && !functionNode.getReturnType().equals(ITypeConstants.void_))
            {
                IType resolvedType = functionNode.resolveReturnType(cache);
                if (resolvedType != null)
                {
                    proposal.addQualifiedImportName(resolvedType.getQualifiedName());
                    proposal.setAddImport(true);
                }
            }
           // Override prototypes are tagged OVERRIDDEN_FUNCTION. A proposal that arrived with that
           // hint but is not built as a prototype is downgraded to MEMBER_FUNCTION, so the sorter
           // ranks it with ordinary methods.
           proposal.setHintType(ASType.OVERRIDDEN_FUNCTION);
        }else if(proposal.getHintType() == ASType.OVERRIDDEN_FUNCTION) // not an override proposal, so show it as a plain member function
        {
           proposal.setHintType(ASType.MEMBER_FUNCTION);
        }
        
        // A function with no enclosing type is package-level, so its own qualified name is queued
        // as an import. This cast assumes every function definition passed in is also a tree node.
        if(((IASNode)functionNode).getAncestorOfType(IType.class) == null)
        {
            proposal.addQualifiedImportName(ASDefinitionLabelProvider.getQualifiedName(functionNode));
            proposal.setAddImport(true);
        }

        return proposal;
    }
    
    /**
     * Creates a proposal for AS3 variables (e.g. app:Application)
     */
    protected ActionScriptCompletionProposal getVariableProposal(IVariable varObj)
    {
         // Both display and replacement text are the bare variable name; the kind used for sorting
         // comes from the label provider.
         ASType type = ASDefinitionLabelProvider.getType(varObj);
         String displayString = varObj.getName();
         ActionScriptCompletionProposal proposal = new ActionScriptCompletionProposal(varObj, displayString, varObj.getName(), type);
         String qualifiedName = ASDefinitionLabelProvider.getQualifiedName(varObj);
         // As for functions, only a package-level variable is imported; a member is reached through its class.
         if (varObj.getVariableClassification() == IVariable.VariableClassification.PACKAGE_MEMBER)
             proposal.addQualifiedImportName(qualifiedName);
         return proposal;
    }
    
    /**
     * Creates a proposal for an AS3 type definition (class/interface/etc.)
     */
    protected ActionScriptCompletionProposal getTypeProposal(IDefinition type)
    {
        // No import name is queued here. createProposalsFromDefinitions adds the qualified name
        // for classes and interfaces after calling this.
        String displayString = type.getName();
        String replacementString = type.getName();
        ASType hType = ASDefinitionLabelProvider.getType(type);
        return new ActionScriptCompletionProposal(type, displayString, replacementString, hType);
    }
    
    /**
     * Determine how much characters have already been typed to determine how much of existing proposal to keep or replace
     */
    protected String getTypedString(int replacementOffset)
    {
        // Returns the text between replacementOffset and fOffset, trimmed. For example, "  myV"
        // typed before the caret gives "myV". Any failure, such as a replacementOffset past
        // fOffset (negative length) or no document attached, gives an empty string.
        try 
        {
            String alreadyTyped = getActiveView().getInfo().get(replacementOffset, 
                                                                (fOffset- replacementOffset));
            return alreadyTyped.trim();
        } catch (Exception e) 
        {
            return "";
        }
    }
    
    /**
     * Parse out Abc name format
     */
    protected String getShortName(String name)
    { 
        // Keeps the text after the last dot, so a.b.C becomes C. A name without dots is returned
        // unchanged.
        int dotIndex = name.lastIndexOf((int) '.');
        if (dotIndex != -1)
        {   
            return name.substring(dotIndex + 1);
        }
        return name;
    }
    
    /**
     * Sets the display, replacement text, and where to format text for a proposal at a given offset
     * 
     * @param proposal Proposal to modify
     * @param replacementOffset Offset within displayed view to replace text from (we assume upto current fOffset
     */
    protected void adaptProposalForDisplay(ICompletionProposal proposal, int replacementOffset)
    {
        // Plain form with no leading or trailing text and the cursor placed right after the
        // inserted name.
        adaptProposalForDisplay(proposal, replacementOffset, 0, "", "");
    }
    
    /**
     * Sets the display, replacement text, and where to format text for a proposal at a given offset
     * 
     * @param proposal Proposal to modify
     * @param replacementOffset Offset within displayed view to replace text from (we assume upto current fOffset
     * @param cursorOffset Where to put cursor after replacing
     * @param leading Characters to prepend to bring the existing view to a valid state
     * @param trailing Characters to append to bring the existing view to a valid state
     */
    protected void adaptProposalForDisplay(ICompletionProposal proposal, int replacementOffset, int cursorOffset, String leading, String trailing)
    {
        // The proposal must be an ActionScriptCompletionProposal, because the casts below throw
        // otherwise. The replaced range runs from replacementOffset to fOffset, so this must run
        // during a request. For example, with fOffset 110, replacementOffset 105 and replacement
        // "myValue", 5 typed characters are replaced. The cursor offset is 7, counted from the
        // original replacement string, so any leading text is not included.
        String rpString = ((FlexCompletionProposal) proposal).getReplacementString();
        ((ActionScriptCompletionProposal) proposal).setIntialOffset(fOffset);        
        ((ActionScriptCompletionProposal) proposal).setReplacementString(leading + rpString + trailing);
        ((ActionScriptCompletionProposal) proposal).setReplacementOffset(replacementOffset);
        ((ActionScriptCompletionProposal) proposal).setReplacementLength(fOffset - replacementOffset);
        ((ActionScriptCompletionProposal) proposal).setCursorOffset(rpString.length() + cursorOffset);
    }
    
    /**
     * Given a list of available local defintiions to context in a java proposal
     * 
     * @param replacementOffset Offset to replace text from (upto current fOffset) with proposal
     * @param blockNode Current scope in file we are in
     * @param information Context information from our edit position
     */
    protected ICompletionProposal[] createLocalProposals(int replacementOffset, 
                                                         IScopedNode blockNode,
                                                         CompletionInformation information)
    {
        ICompletionProposal[] proposals = new ICompletionProposal[0];
        // Starts from every classification in every scope, with private access measured from the
        // enclosing block, so everything lexically visible at the caret can be returned.
        ASDefinitionFilter filter = new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL, ASDefinitionFilter.SearchScopeValue.ALL_SCOPES, ASDefinitionFilter.AccessValue.PRIVATE, blockNode);
        // Inside a static context, only static definitions are offered, because instance members
        // cannot be referenced there.
        if(information.isStaticContext())
        {
            filter.setRequiredModifier(ASModifier.STATIC);
        }
        
        // Definitions that are not yet imported are still returned. createProposalsFromDefinitions
        // is called with doAddImport true, so accepting such a proposal queues its import.
        filter.setRequireImports(ASDefinitionFilter.RequireImportsValue.NO);
        INamespace ns = information.getNamespace();
          
        // With a namespace qualifier at the caret, access follows that namespace and only members
        // and types are listed. Without one, project-wide access is limited to public definitions.
        if(ns != null)
        {
            filter.setPrimaryAccessRule(ASDefinitionFilter.AccessValue.createAccessRule(ns));
            filter.setClassification(ASDefinitionFilter.ClassificationValue.MEMBERS_AND_TYPES);
        }
        else
        {
            filter.setProjectAccessRule(ASDefinitionFilter.AccessValue.PUBLIC);
        }
        
        ArrayList<IDefinition> memberList = new ArrayList<IDefinition>();
        // The scope search fills memberList in place with a fresh definition cache.
        blockNode.getScope().findAllDefinitions(filter, new ASDefinitionCache(), memberList);
        IDefinition[] members = memberList.toArray(new IDefinition[memberList.size()]);

        // Removes constructors and implicit definitions, repeated function signatures, and the
        // built-in access namespaces before any proposal is built.
        CompoundDefinitionFilter visitor = new CompoundDefinitionFilter(
            members, new IDefinitionFilter[]{
                new ImplicitOrConstructorFilter(), new DuplicateFunctionFilter(), new NamespaceFilter()});
        
        proposals = this.createProposalsFromDefinitions(visitor.filter(), 
                                                        replacementOffset,
                                                        information, true,
                                                        false);
        return proposals;            
    }
    
    /**
     * Given a list of definitions, create an array of local proposals for the given member access
     * 
     * @param replacementOffset Offset to replace text from (upto current fOffset) with proposal
     * @param information Context information from our edit position
     * @param showNameOnly If true, the replacement string will only contain the name of the definition (this does
     *                     not affect the display of the proposal)
     */   
    protected ICompletionProposal[] createProposalsFromDefinitions(IDefinition[] members, 
                                                                   int replacementOffset,
                                                                   CompletionInformation completionInfo, boolean doAddImport, boolean showNameOnly)
    {
        ProposalSet<ActionScriptCompletionProposal> map = null;
        
        // determine function return types
        // specifically vector <> / packages where its :: or .<
        CompletionCategory completionCategory = completionInfo.getCategory();
        
        // Offset information at the caret is needed only by the CONSTRUCTOR_NAME and RETURN_VALUE
        // branches. The cast requires the active view's info to implement IASDataProvider.
        ASOffsetInformation offsetInfo = ((IASDataProvider)getActiveView().getInfo()).getOffsetInformation(fOffset);
        String typedString = getTypedString(replacementOffset);  
        IType resolveVariableType = null;
        ASDefinitionCache cache = new ASDefinitionCache(); 
        String functionReturnType = null;
        String functionShortName = null;
        // For a constructor name, the aim is to find the declared type being constructed, as in
        // "var s:Sprite = new |", so proposals of that type rank first.
        if(offsetInfo != null && completionCategory == CompletionCategory.CONSTRUCTOR_NAME)
        {
            Object containingNode = offsetInfo.getContainingNode();
            if (containingNode instanceof IScopedNode)
            {
                // fNodeOffset minus one is the last non-whitespace character of the nearest code,
                // which is where a variable declaration can be found when the caret sits inside a
                // scoped block.
                offsetInfo = ((IASDataProvider)getActiveView().getInfo()).getOffsetInformation(fNodeOffset - 1);
                containingNode = offsetInfo.getContainingNode();
                
                // We were in between closing and ending parenthesis. Try to call proposals on the last parenthesis. This sets containingnode to something useful
                while (!(containingNode instanceof IVariable))
                {
                    containingNode = ((IASNode)containingNode).getParent();
                    if(containingNode instanceof IScopedNode || containingNode == null)
                    {
                        containingNode = null;
                        break;
                    }
                }
                if (containingNode instanceof IVariable)
                {
                    resolveVariableType = ((IVariable)containingNode).resolveVariableType(cache);  
                } else // We're in a constructor, but not in a way that we can gather type information. We're not truly done, so continue the search for the variable
                {
                    // No declaration was found, so the node before fNodeOffset is restored as the
                    // start for the assignment search that follows.
                    offsetInfo = ((IASDataProvider)getActiveView().getInfo()).getOffsetInformation(fNodeOffset - 1);
                    containingNode = offsetInfo.getContainingNode();
                }
            } 
            if (resolveVariableType == null)
            {
                // Climbs to the nearest operator expression. A variable met on the way ends the
                // search with its declared type. A scoped node or the top ends it with nothing.
                while (!(containingNode instanceof IOperatorExpressionNode)) 
                {
                    containingNode = ((IASNode)containingNode).getParent();
                    if(containingNode instanceof IVariable)
                    {
                        resolveVariableType = ((IVariable)containingNode).resolveVariableType(new ASDefinitionCache());  
                        break;
                    }    
                    if(containingNode instanceof IScopedNode || containingNode == null)
                    {
                        containingNode = null;
                        break;
                    }
                }
                if(containingNode != null && resolveVariableType == null)
                {
                    Object containingNodeCopy = null;
                    // The closest node doesn't have sufficient information to extract the variable. Lets look around
                    while (containingNodeCopy != containingNode )
                    {
                        if (containingNode instanceof IOperatorExpressionNode && 
                           ((IOperatorExpressionNode)containingNode).getOperator() == IOperatorExpressionNode.OperatorType.ASSIGNMENT)
                        {
                            IExpressionNode left = ((IOperatorExpressionNode)containingNode).getLeft();
                            if (left == null) // no left side
                            {
                                break;
                            }
                            else if (left instanceof IIdentifierNode || // this finds this/this.x/this.x.y/function()/var/var.x var.x.y var.x.functioncall()
                                    (left instanceof IOperatorExpressionNode && ((IOperatorExpressionNode)left).getOperator() == IOperatorExpressionNode.OperatorType.MEMBER_ACCESS || 
                                    // ^this takes out this[] and this.x[]
                                    left instanceof IArrayIndexExpressionNode))
                            {
                                IDefinition definition = left.getDefinition(cache);
                                if (definition instanceof IVariable)
                                {
                                    resolveVariableType = ((IVariable) definition).resolveVariableType(cache);
                                } else if (definition instanceof IType)
                                {
                                    resolveVariableType = (IType)definition;
                                } 
                                break;
                            }
                            else if (left == containingNode )
                            {
                                if (containingNodeCopy == left)
                                {
                                    // necessary because sometimes a containing expression returns itself
                                    break;
                                }
                                containingNodeCopy = containingNode;
                                containingNode = left.getParent();
                                
                            }
                            else 
                            {
                                if (containingNodeCopy == left)
                                {
                                    // necessary because sometimes a containing expression returns itself
                                    break;
                                }
                                
                                containingNodeCopy = containingNode;
                                containingNode = left;
                            }
                        }
                        else // not an assignment node at this level
                        {
                            IASNode parent = ((IASNode) containingNode).getParent();
                            containingNodeCopy = containingNode;
                            containingNode = parent;
                        }
                        if(containingNode instanceof IScopedNode || containingNode == null) // If we're out of scope or out of nodes, we're done searching
                        {
                            containingNodeCopy = null;
                            break;
                        }
                    }
                }
            }
            // When a type was found, its qualified name drives a TypeAwareProposalSorter with
            // exact qualified-name matching. A typed class, such as a vector type, also gets a
            // proposal for its own short name, so the full type can be completed after new.
            if(resolveVariableType != null)
            {
                map = new ProposalSet<ActionScriptCompletionProposal>(typedString,
                        new TypeAwareProposalSorter(((IASModel)fActiveView.getInfo()).getAllImports(fOffset),
                                                    resolveVariableType.getQualifiedName()), fMatcher);
                if (resolveVariableType instanceof ITypedClass)
                {
                    ActionScriptCompletionProposal vecProp
                        = new ActionScriptCompletionProposal(resolveVariableType, resolveVariableType.getShortName(),
                                                            resolveVariableType.getShortName(), ASDefinitionLabelProvider.getType(resolveVariableType));
                    adaptProposalForDisplay(vecProp, replacementOffset);
                    map.add(vecProp);
                } 
            }
        }
        // get completions for functions for return values
        else if (completionCategory == CompletionCategory.RETURN_VALUE)
        {
            // For a return value, the enclosing function's resolved return type becomes the
            // expected type. Its short name is kept so members declared with that type name can be
            // tagged in the loop below.
            if (offsetInfo != null) 
            {
                IASNode type = offsetInfo.getContainingNodeOfType(IFunction.class);
                if (type instanceof IFunction)
                {
                    IType returnType = ((IFunction) type).resolveReturnType(new ASDefinitionCache());
                    if (returnType != null)
                    {
                        functionShortName = returnType.getName();
                        map = new ProposalSet<ActionScriptCompletionProposal>(typedString,
                                new TypeAwareProposalSorter(((IASModel)fActiveView.getInfo()).getAllImports(fOffset),
                                                            returnType.getQualifiedName(), true), fMatcher);
                    }
                }
                    
            }
        } 
        // get completions for function call param type completions
        else if (completionCategory == CompletionCategory.FUNCTION_CALL_ARGUMENT && offsetInfo != null)  
        {
            // For a call argument, the called function is resolved, and the caret's parameter
            // index picks the declared argument whose type is expected.
            IASNode type = completionInfo.getContextNode();
            // we're not doing a !(IFunctionCallExpressionNode) because we can easily
            // read out informatnio  from expression node because you can access the parameters directly
            if (type instanceof IFunctionCallExpressionNode)
            {
                IDefinition funcDef = ((IFunctionCallExpressionNode)type).resolveCalledFunction(new ASDefinitionCache());
                if (funcDef instanceof IFunction)
                {
                    IVariable[] arguments = ((IFunction) funcDef).getArguments();
                    IExpressionNode[] parameters = ((IFunctionCallExpressionNode)type).getParameters();
                    int i = 0;
                    IDefinition argumentType = null;
                    int paramMatch = 0;
                    // get the parameter that matches where the caret positon
                    for (i = 0; i < parameters.length; i++)
                    {
                        if (parameters[i].contains(replacementOffset))
                        {
                            paramMatch = i;
                            break;
                        } else
                        if (parameters[i].getEnd() < replacementOffset) // getting the parameter after the large text that comes before it
                        {
                            paramMatch = i + 1;
                        }
                    }
                    // get the correct argument type
                    if (paramMatch < arguments.length)
                    {
                        argumentType = arguments[paramMatch].resolveVariableType(new ASDefinitionCache());
                        if (argumentType != null)
                        {
                            functionReturnType = argumentType.getQualifiedName();
                            functionShortName = argumentType.getName();
                        } else if ("*".compareTo(arguments[paramMatch].getVariableType()) == 0)
                        {
                            functionReturnType = "*";
                            functionShortName = "*";
                        }
                    }
                }
                // fix replacement text because offset information doesn't give correct data
                int startOffset = fOffset;;
                IASIdentifierAnalyzer analyzer = CMFactoryInternal.getASIdentifierAnalyzer();
                try
                {
                    while (analyzer.isValidIdentifierPart(fActiveView.getInfo().getChar(startOffset-1)))
                    {
                        startOffset--;
                    }
                    typedString = (fActiveView.getInfo().get(startOffset, fOffset-startOffset));
                    replacementOffset = startOffset;
                } catch (Exception e)
                {
                    //do nothing
                }

                // The type-aware sorter is used only when an expected type is known. Otherwise the
                // default sorter below is used.
                if (functionReturnType != null)
                {
                    map = new ProposalSet<ActionScriptCompletionProposal>(typedString,
                        new TypeAwareProposalSorter(((IASModel)fActiveView.getInfo()).getAllImports(fOffset),
                                                    functionReturnType, true), fMatcher);
                }
            }
        }
        // put all proposals into a hash map that deduplicates terms
        if(map == null) 
        {
            // A bare "::" or, in a typed-collection context, ".<" is operator text rather than a
            // name prefix, so it is treated as nothing typed. The default sorter runs in
            // member-access mode only for the MEMBER_ACCESS category.
            if ((typedString != null && typedString.compareTo("::") == 0)||(typedString != null && completionCategory == CompletionCategory.TYPED_COLLECTION_TYPE && typedString.compareTo(".<") == 0))
            {
                typedString = "";
            }
            map = new ProposalSet<ActionScriptCompletionProposal>(typedString,
                                                                  new ProposalSorter(((IASModel)fActiveView.getInfo()).getAllImports(fOffset),  completionCategory != null 
                                                                  && completionCategory == CompletionInformation.CompletionCategory.MEMBER_ACCESS),
                                                                  fMatcher);
        }
        
        // populate proposals with definitions
        for (int i = 0; i < members.length; i++)
        {
            ActionScriptCompletionProposal proposal;
            if (members[i] instanceof IVariable)
            {
                proposal = getVariableProposal((IVariable) members[i]);
                // When a type is expected, a variable whose declared type text equals the expected
                // short name gets its resolved qualified name recorded. The comparison is on text,
                // so ":Sprite" matches an expected Sprite but ":a.Sprite" does not.
                if ((completionCategory == CompletionCategory.RETURN_VALUE 
                    || completionCategory == CompletionCategory.FUNCTION_CALL_ARGUMENT)
                    && functionShortName != null && ((IVariable)members[i]).getVariableType().compareTo(functionShortName) == 0)
                {
                    IType type = ((IVariable) members[i]).resolveVariableType(new ASDefinitionCache());
                    if (type != null)
                    {
                        proposal.setDefinitionType(type.getQualifiedName());
                    }
                }
                proposal.setAddImport(doAddImport);
            }
            else if (members[i] instanceof IFunction)
            {
                // showNameOnly passes through as insertNameOnly, so imported-package completions
                // insert only the function name. Return types are tagged the same way as variable
                // types above.
                proposal = getFunctionProposal((IFunction) members[i], false, showNameOnly);
                if ((completionCategory == CompletionCategory.RETURN_VALUE 
                    || completionCategory == CompletionCategory.FUNCTION_CALL_ARGUMENT)
                    && functionShortName != null && ((IFunction)members[i]).getReturnType().compareTo(functionShortName) == 0)
                {
                    IType type = ((IFunction) members[i]).resolveReturnType(new ASDefinitionCache());
                    if (type != null)
                    {
                        proposal.setDefinitionType(type.getQualifiedName());
                    }
                }
                proposal.setAddImport(doAddImport);
            }
            else if ((members[i] instanceof IClass) || (members[i] instanceof IInterface))
            {
                // Classes and interfaces always queue their qualified name as an import; whether
                // it is applied follows doAddImport.
                proposal = getTypeProposal(members[i]);
                proposal.setAddImport(doAddImport);
                proposal.addQualifiedImportName(members[i].getQualifiedName()); // there are import paths here
            }
            else if (members[i] instanceof IPackage)
            {
                // Packages never get an import flag or import name.
                proposal = new ActionScriptCompletionProposal(members[i], members[i].getName(), members[i].getName(), ASType.PACKAGE);
            } else if (members[i] instanceof INamespace)
            {
                proposal = new ActionScriptCompletionProposal(members[i], members[i].getName(), members[i].getName(), ASType.NAMESPACE);
                proposal.setAddImport(doAddImport);
                proposal.addQualifiedImportName(members[i].getQualifiedName());
            }
            else
            {
                // Any other definition kind is named as it is and typed through ASType.getASType.
                proposal = new ActionScriptCompletionProposal(members[i], members[i].getName(), members[i].getName(), ASType.getASType(members[i]));
            }
            // Every proposal shares the same replacement range, ending at the caret.
            adaptProposalForDisplay(proposal, replacementOffset);
            map.add(proposal);
        }

        return map.toArray();
    }
    
    /**
     * Given a list of definitions, create an array of local proposals for the given member access, sorted 
     * only lexigraphically, given the replacementOffset and offset from fOffset
     * 
     * @param replacementOffset Offset to replace text from (upto current fOffset) with proposal
     */   
    protected ICompletionProposal[] createProposalsForOverride(IDefinition[] members, int replacementOffset)
    {
        // Offers only functions, each built as a full prototype with its imports, and sorts them
        // as plain text rather than by kind.
        ActionScriptCompletionProposal proposal;
        ProposalSet<ActionScriptCompletionProposal> map = 
            new ProposalSet<ActionScriptCompletionProposal>(getTypedString(replacementOffset), new StringBasedProposalSorter(), fMatcher);
        
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] instanceof IFunction)
            {
                proposal = getFunctionProposal((IFunction) members[i], true, false);
                adaptProposalForDisplay(proposal, replacementOffset);
                map.add(proposal);
            }
        }
        return map.toArray();
    }

    /**
     * Creates a proposal from a class path
     * 
     * @param fileNode Node that has the class path data
     * @param replacementOffset Offset to replace text from (upto current fOffset) with proposal
     * @return
     */
    protected ICompletionProposal[] createProposalsForFolder(IFileNode fileNode, int replacementOffset)
    {
        // Offers the file's package name as the only proposal. "*" or an empty name yields an
        // empty array. The proposal has no definition attached.
        ICompletionProposal[] proposals = new ICompletionProposal[0];
        String pkgPath = fileNode.getPackageNameForFile();
                             
        if (pkgPath.compareTo("*") != 0 && pkgPath.length() > 0)
        {
            proposals = new ICompletionProposal[1];
            proposals[0] = new ActionScriptCompletionProposal(null, pkgPath, pkgPath, ASType.PACKAGE);
            adaptProposalForDisplay(proposals[0], replacementOffset);
        }
        
        return proposals;
    }
    
    
    /**
     * Calculates code content assistance from the document, event-based caret movement
     */
    @Override
    public ICompletionProposal[] computeCompletionProposals(int offset)
    {
        // Find the offset of the last full logical node
        int nodeOffset = offset;

        try {
            // Cached results from the base class are returned first. Only an empty cached result
            // leads to a fresh computation.
            ICompletionProposal[] proposals = super.computeCompletionProposals(offset);
            if (proposals.length > 0) {
                return proposals;
            }
            char previousChar;
            char previousChar2;
            String lineText; // the current line of characters before the present caret offset
            
            try {
                // Reads the line text up to the caret and the two characters before it. Near the
                // document start, getChar with a negative offset throws, and the catch below
                // replaces all three with empty or NUL values.
                LineInfo lineInfo = fActiveView.getInfo().getLineInformationOfOffset(offset);
                lineText = fActiveView.getInfo().get(lineInfo.getOffset(), offset - lineInfo.getOffset());
                previousChar = fActiveView.getInfo().getChar(offset - 1);
                previousChar2 = fActiveView.getInfo().getChar(offset - 2);
                
                // check for obvious cases where we don't show auto-completion
                if (lineText.length() > 0 && previousChar == ' ')
                {
                    Matcher mat = spacePrefixPattern.matcher(lineText);
                    if (mat.find() == false && fState.isExplicit() == false)
                    {
                        return null;
                    }
                }
                
                // jump to the nearest non blank line upwards. TODO: comments are not looked at
                try
                {
                    // Walks upward over blank lines so that fNodeOffset lands on real code. Each
                    // step moves to the end of the previous line. An exception here keeps whatever
                    // offset had been reached.
                    boolean foundNonEmptyLine = false;
                    while (nodeOffset > 0 && foundNonEmptyLine == false)
                    {
                        Matcher toBeginningOfLine = emptyLinePattern.matcher(lineText);
                        if (toBeginningOfLine.find() == true) // we found an blank line
                        {
                            nodeOffset = lineInfo.getOffset();
                            if (nodeOffset > 0)
                            {
                                nodeOffset--;
                                lineInfo = fActiveView.getInfo().getLineInformationOfOffset(nodeOffset);
                                lineText = fActiveView.getInfo().get(lineInfo.getOffset(), lineInfo.getLength());
                                nodeOffset = lineInfo.getOffset() + lineInfo.getLength();
                            }
                        } else
                        {
                            foundNonEmptyLine = true;   
                        }
                    }
                    // If we found a line that has a character, get offset of last non-whitespace character to get closest contect to where it will be inacted
                    if (foundNonEmptyLine == true)
                    {
                        Matcher mat = spaceEOLPattern.matcher(lineText);
                        if (mat.find())
                        {
                            int start = mat.start();
                            nodeOffset = start + lineInfo.getOffset();
                        }
                    }
                }
                catch (Exception e)
                {
                    
                }
            }
            catch (Exception e)
            {
                lineText = "";
                previousChar2 = '\0';
                previousChar = '\0';
            }
            // Holds the code-model lock while reading offset information and definitions.
            synchronized (CMFactoryInternal.getLockObject())
            {
                /// TODO: handle compound definitions
                if (fActiveView.getInfo() instanceof IASDataProvider)
                {
                    // The shared offsets are set here, before any builder runs, because builders
                    // read fOffset and fNodeOffset directly.
                    fOffset = offset;
                    fNodeOffset = nodeOffset;
                    
                    ASOffsetInformation offsetInfo = ((IASDataProvider)fActiveView.getInfo()).getOffsetInformation(fOffset, fNodeOffset);
                    
                    if (offsetInfo != null) 
                    {
                        IProject curProj = fActiveView.getInfo().getProject();
                        IASNode rootNode = offsetInfo.getRootNode();

                        CompletionInformation assistInfo = offsetInfo.getCompletionInfo(null);
                        if (assistInfo != null)
                        {
                            // get the correct replacement offset. If it's the file path, there is a different position to show relevant things to insert
                            if (assistInfo.getCategory() == CompletionCategory.PACKAGE_NAME)
                            {
                                // For a package declaration, the file's own package name is
                                // offered from the replacement offset.
                                int replacementOffset = assistInfo.getReplacementOffset();
                                return createProposalsForFolder((IFileNode)rootNode, replacementOffset);
                            } 
                            else if (assistInfo.getCategory() == CompletionCategory.LOCAL 
                                     || assistInfo.getCategory() == CompletionCategory.RETURN_VALUE 
                                     || assistInfo.getCategory() == CompletionCategory.FUNCTION_CALL_ARGUMENT)
                            {
                                // Implicit triggers with nothing before the caret on the line, or
                                // right after whitespace, give no list for these categories.
                                if (fState.isExplicit() == false && ((lineText.length() == 0) || Character.isWhitespace(previousChar)))
                                {
                                    // If they aren't explicitly asking for completions and there is no content to the left, probably don't want anything
                                    return null;
                                }
                                // An implicit requery, such as one after typing "(", never reopens
                                // a local list.
                                if (fState.isImplicitRequery())
                                {
                                    return null;
                                }
                                // The character before the caret decides whether an implicit or
                                // already-open list is suppressed. A character that is not listed
                                // always continues.
                                switch(previousChar) 
                                {
                                    case '<': // this is to allow MyClass.< for vectors
                                        if (fState.isExplicit() == false && previousChar2 != '.')
                                        {
                                            return null;
                                        }
                                        if (fState.isExplicit() && fState.isWindowOpen())
                                        {
                                            return null;
                                        }
                                        break;
                                    // After a slash, dot or exclamation mark, locals are offered
                                    // only on explicit request.
                                    case '/':
                                    case '.':
                                    case '!':
                                        if (fState.isExplicit() == false)
                                        {
                                            return null;
                                        }
                                        break;
                                    // These characters suppress a refresh while the list is
                                    // already open.
                                    case ';':
                                    case '(':
                                    case ')':
                                        if(fState.isWindowOpen())
                                        {
                                            return null;
                                        }
                                        break;
                                    // An implicit ':' continues only as the second colon of "::"
                                    // and only when a namespace is known. For example, "ns::"
                                    // passes, but a type annotation colon does not.
                                    case ':':
                                        if(!fState.isExplicit() && previousChar2 != ':')
                                        {
                                            //unauthorized triggering case
                                            return null;
                                        }
                                        else if(!fState.isExplicit() && assistInfo.getNamespace() == null)
                                        {
                                            // middle colon case (without previous information)
                                            return null;
                                        }
                                        break;
                                }                                     
                                
                                // Locals need the nearest enclosing scoped node. Without one, this
                                // falls through to the final null.
                                IASNode container = offsetInfo.getContainingNode();
                                while(container != null)
                                {
                                    if(container instanceof IScopedNode)
                                    {
                                        break;
                                    }
                                    container = container.getParent();
                                }
                                if (container instanceof IScopedNode)
                                {
                                    int replacementOffset = assistInfo.getReplacementOffset();
                                    return createLocalProposals(replacementOffset, (IScopedNode)container, assistInfo);
                                }
                            } 
                            else if(assistInfo.getCategory() == CompletionCategory.OVERRIDE_FUNCTION_NAME)
                            {
                                // offset by offset information
                                int replacementOffset = assistInfo.getReplacementOffset();
                                return createProposalsForOverride(assistInfo.getDefinitions(), replacementOffset);
                            } 
                            else if(assistInfo.getCategory() == CompletionCategory.EVENT_LISTENERS)
                            {
                                // Events are offered only when the first definition is a class and
                                // the request is explicit or a requery. The first tag name mapped
                                // to the class supplies its event attributes. If the project has
                                // no tag index, the returned list is empty.
                                if(assistInfo.getDefinitions().length > 0 && assistInfo.getDefinitions()[0] instanceof IClass && 
                                   (fState.isExplicit() || fState.isExplicitRequery() || fState.isImplicitRequery()))
                                {
                                    ProposalSet<ActionScriptCompletionProposal> map = new ProposalSet<ActionScriptCompletionProposal>(
                                                                                           getTypedString(assistInfo.getReplacementOffset()),
                                                                                           new StringBasedProposalSorter(), fMatcher);
                                    IClass objectClass = (IClass)assistInfo.getDefinitions()[0];
                                    ITagInformationIndex tagIndex = (ITagInformationIndex)curProj.getIndex("tagInfo");
                                    if(tagIndex != null)
                                    {
                                        XMLName[] tagNames = tagIndex.getTagsForClass(objectClass);
                                        ITagInformation tagInfo = null;
                                        if(tagNames.length > 0)
                                        {
                                            tagInfo = tagIndex.getTagInformation(tagNames[0], new DefaultMXMLProvider(curProj));
                                        }
                                        
                                        // process tag attribute first
                                        if(tagInfo != null)
                                        {
                                             ITagAttribute[] attributes = tagInfo.getTagAttributes();
                                             for(int i = 0; i < attributes.length; ++i)
                                             {
                                                 if(attributes[i] instanceof ITagEventAttribute)
                                                 {
                                                     IEventTag eventAttribute = ((ITagEventAttribute)attributes[i]).getEventTag();
                                                     ActionScriptCompletionProposal proposal = buildEventProposal(eventAttribute);
                                                     if(proposal != null)
                                                     {
                                                         adaptProposalForDisplay(proposal, assistInfo.getReplacementOffset());
                                                         map.add(proposal);
                                                     }
                                                 }
                                             }
                                        } 
                                        // fall back to metadata retrieval if tag information cannot be retrieved
                                        else
                                        {
                                            // Without tag information, Event metadata is collected
                                            // from the class and then from each base class in
                                            // turn. The guard is passed to the base-class lookup
                                            // on every step of the walk.
                                            RecursionGuard guard = new RecursionGuard();
                                            do
                                            {
                                                IMetaTags metaTags = objectClass.getMetaTags();
                                                if(metaTags != null)
                                                {
                                                    IMetaTag[] names = metaTags.getTagsByName("Event");
                                                    if(names != null)
                                                    {
                                                        for(int i = 0; i < names.length; ++i)
                                                        {
                                                            if(names[i] instanceof IEventTag)
                                                            {
                                                                ActionScriptCompletionProposal proposal = buildEventProposal((IEventTag)names[i]);
                                                                if(proposal != null)
                                                                {
                                                                    adaptProposalForDisplay(proposal, assistInfo.getReplacementOffset());
                                                                    map.add(proposal);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                objectClass = objectClass.getBaseClassDefinition(guard);
                                            } while(objectClass != null);
                                        }
                                    }
                                    // return proposal map here to avoid default processor steps
                                    return map.toArray();
                                }
                            } 
                            else if(assistInfo.getCategory() == CompletionCategory.STYLES)
                            {
                                // Styles are offered only on explicit request, for the first
                                // definition's class, and each name is wrapped in double quotes,
                                // so the style color is offered as "color" with its quotes.
                                // Metadata is not consulted, so a class without tag information
                                // yields an empty list.
                                if(assistInfo.getDefinitions().length > 0 && assistInfo.getDefinitions()[0] instanceof IClass && fState.isExplicit())
                                {
                                    ProposalSet<ActionScriptCompletionProposal> map = new ProposalSet<ActionScriptCompletionProposal>(getTypedString(assistInfo.getReplacementOffset()),
                                                                                                                                      new StringBasedProposalSorter(), fMatcher);
                                    IClass objectClass = (IClass)assistInfo.getDefinitions()[0];
                                    ITagInformationIndex tagIndex = (ITagInformationIndex)curProj.getIndex("tagInfo");
                                    if(tagIndex != null)
                                    {
                                        XMLName[] tagNames = tagIndex.getTagsForClass(objectClass);
                                        ITagInformation tagInfo = null;
                                        if(tagNames.length > 0)
                                        {
                                            tagInfo = tagIndex.getTagInformation(tagNames[0], new DefaultMXMLProvider(curProj));
                                        }
                                        
                                        // process tag attribute first
                                        if(tagInfo != null)
                                        {
                                             ITagAttribute[] attributes = tagInfo.getTagAttributes();
                                             for(int i = 0; i < attributes.length; ++i)
                                             {
                                                 if(attributes[i] instanceof ITagStyleAttribute)
                                                 {
                                                     IStyleTag styleAttribute = ((ITagStyleAttribute)attributes[i]).getStyleTag();
                                                     String styleName = styleAttribute.getName();
                                                     if(styleName != null)
                                                     {
                                                         String nameToHint = "\"" + styleName + "\"";
                                                         ActionScriptCompletionProposal proposal = new ActionScriptCompletionProposal(styleAttribute, nameToHint,
                                                                                                                                      nameToHint, ASType.OTHER);
                                                         adaptProposalForDisplay(proposal, assistInfo.getReplacementOffset());
                                                         map.add(proposal);
                                                     }
                                                 }
                                             }
                                        }
                                        
                                        /* Metadata doesn't support styles properly, so we cannot perform metadata checking here */
                                    }
                                    // return proposal map here to avoid default processor
                                    return map.toArray();
                                }
                            } 
                            else if (assistInfo.getCategory() == CompletionCategory.NAMESPACES)
                            {
                                // Namespace proposals, minus the built-in access namespaces, are
                                // sorted as text, each with its qualified name queued as an
                                // import.
                                ProposalSet<ActionScriptCompletionProposal> map = new ProposalSet<ActionScriptCompletionProposal>(getTypedString(assistInfo.getReplacementOffset()),
                                                                                                                                  new StringBasedProposalSorter(), fMatcher);
                                CompoundDefinitionFilter filter = new CompoundDefinitionFilter(assistInfo.getDefinitions());
                                filter.addFilter(new NamespaceFilter());
                                IDefinition[] definitions = filter.filter();
                                for(int i = 0; i < definitions.length; ++i)
                                {
                                    ActionScriptCompletionProposal proposal = new ActionScriptCompletionProposal(definitions[i], definitions[i].getShortName(), definitions[i].getShortName(), ASType.NAMESPACE);
                                    proposal.setAddImport(true);
                                    proposal.addQualifiedImportName(definitions[i].getQualifiedName());
                                    proposal.setHintType(ASType.NAMESPACE);
                                    adaptProposalForDisplay(proposal, assistInfo.getReplacementOffset());
                                    map.add(proposal);
                                }
                                return map.toArray();
                            } 
                            else 
                            {
                                // All other categories go through the generic builder after
                                // repeated function signatures and empty packages are removed. For
                                // IMPORTED_PACKAGE, imports are turned off and only names are
                                // inserted.
                                int replacementOffset = assistInfo.getReplacementOffset();
                                
                                // add proposal object based on type of definition
                                CompoundDefinitionFilter visitor = new CompoundDefinitionFilter(assistInfo.getDefinitions());
                                visitor.addFilter(new DuplicateFunctionFilter());
                                visitor.addFilter(new EmptyPackageFilter());
                                
                                return createProposalsFromDefinitions(visitor.filter(), replacementOffset, 
                                                                      assistInfo, assistInfo.getCategory() != CompletionCategory.IMPORTED_PACKAGE,
                                                                      assistInfo.getCategory() == CompletionCategory.IMPORTED_PACKAGE);
                            }
                        }
                        
                               
                    }
                }
            }
            
            // Reached when no category builder produced a result, including when there is no
            // offset information or completion info.
            return null;
        }  finally
        {
            // Runs on every exit, early returns included, so the cache is cleared and the shared
            // offsets go back to 0 after each request.
            this.clearCache();
            fNodeOffset = 0;
            fOffset = 0;
        }
    }

    /**
     * Given an event metadata, builds a code completion proposal object
     * 
     * @param eventAttribute Event to generate proposal for
     * @return
     */
    private ActionScriptCompletionProposal buildEventProposal(IEventTag eventAttribute)
    {
        // Builds an event-constant proposal from the event's type and name, and returns null if
        // either is null or empty. For example, type pkg.ItemEvent with name itemClick gives
        // "ItemEvent.ITEM_CLICK" and queues pkg.ItemEvent as an import.
        String eventType = eventAttribute.getEventTypeName();
        String eventName = eventAttribute.getName();
        if(eventType != null && eventName != null && eventType.length() > 0 && eventName.length() > 0)
        {
            String nameToImport = eventType;
            int dotIndex = eventType.lastIndexOf((int) '.');
            if (dotIndex != -1)
            {   
                eventType = eventType.substring(dotIndex + 1);
            }
            String nameToHint = eventType + "." + getEventNameForConstant(eventName);
            ActionScriptCompletionProposal proposal = new ActionScriptCompletionProposal(eventAttribute, nameToHint,
                                                                                          nameToHint, ASType.OTHER);
            proposal.setAddImport(true);
            proposal.addQualifiedImportName(nameToImport);
            proposal.setHintType(ASType.EVENT);
            return proposal;
        }
        return null;
    }

    /**
     * Unlike completion, trailing whitespace is always trimmed from the node offset, and blank
     * lines are not skipped. If reading the line fails, the node offset stays at the caret.
     */
    public IContextInformation[] computeContextInformation(int offset)
    {
        // Find the offset of the last full logical node
        int nodeOffset = offset;

        // in case we want to pop on whitespace, but not leave whitespace at the end of an offset information call
        try {
            LineInfo lineInfo = fActiveView.getInfo().getLineInformationOfOffset(offset);
            String lineText = fActiveView.getInfo().get(lineInfo.getOffset(), offset - lineInfo.getOffset());
            Matcher mat = spaceEOLPattern.matcher(lineText);
            boolean wsFound = mat.find();
            if (wsFound)
            {
                int start = mat.start();
                nodeOffset = start + lineInfo.getOffset();
            }
        } catch (Exception e) {} // If it doesn't work, we'll be not be able to pop the window
        
        try 
        {
            // fOffset must be set because getFunctionProposal reads the caret line through it to
            // decide on parentheses.
            fOffset = offset;
            fNodeOffset = nodeOffset;
            
            HashSet<String> dupeFilter = new HashSet<String>();
            synchronized (CMFactoryInternal.getLockObject())
            {
                if (fActiveView.getInfo() instanceof IASDataProvider)
                {
                    ASOffsetInformation offsetInfo = ((IASDataProvider)fActiveView.getInfo()).getOffsetInformation(offset, nodeOffset);
                    if (offsetInfo != null) 
                    {
                        ContextInformation contextInfo = offsetInfo.getContextInfo();
                        if (contextInfo != null)
                        {             
                            ArrayList<com.adobe.flash.editorcore.contentassist.ContextInformation> displayList =
                                new ArrayList<com.adobe.flash.editorcore.contentassist.ContextInformation>();
                            IDefinition[] typeNodes = contextInfo.getDefinitions();
                            for (int i = 0; i < typeNodes.length; i++)
                            {
                                if (typeNodes[i] instanceof IFunction)
                                {
                                    IFunction functionNode = (IFunction) typeNodes[i];
                                    // Each candidate function's signature text is taken from its
                                    // display string. Overloads and repeats with identical display
                                    // strings are shown once.
                                    ICompletionProposal proposal = getFunctionProposal(functionNode, false, false);
                                    if (!dupeFilter.contains(proposal.getDisplayString()))
                                    {
                                        displayList.add(new com.adobe.flash.editorcore.contentassist.ContextInformation(proposal.getDisplayString(), proposal.getDisplayString()));
                                        dupeFilter.add(proposal.getDisplayString());
                                    }
                                }
                            }
                            return displayList.toArray(new IContextInformation[0]);
                        }
                    }
                }
            }
            // With no data provider, offset information or context, an empty array is returned
            // rather than null. The finally block resets only the offsets and does not clear the
            // cache.
            return new IContextInformation[0];
        } finally 
        {   
            this.fOffset = 0;
            this.fNodeOffset = 0;
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Basic setters and getters ...
    //
    //--------------------------------------------------------------------------
    
    /**
     *  Adds the completion state to the class
     *  
     *  @param state Current completion state
     */
    public void setProposalState(FlexProposalState state)
    {
        // The state stays in effect until it is replaced. computeCompletionProposals reads it to
        // tell explicit requests, requeries and an open list apart.
        fState = state;
    }

    
    
    /**
     * Set the current offset being derived, protected for testing
     * 
     * @param offset
     */
    protected void setOffset(int offset)
    {
        // Lets the builders be driven outside a request, since they read fOffset for ranges and
        // typed text.
        fOffset = offset;        
    }
    
    /**
     * Gets the current off being derived, protected for testing
     * 
     * @return offset int
     */
    protected int getOffset()
    {
        return fOffset;
    }
    
    /**
     * Resets the offset property, protected for testing
     */
    protected void resetOffset()
    {
        fOffset = 0;
    }
    
    /**
     * Returns DocumentView object
     */
    public DocumentView getActiveView()
    {
        return fActiveView;
    }
    
    /**
     * Returns the current proposal state
     */
    public FlexProposalState getProposalState() 
    {
        return fState;
    }



    public char[] getCompletionProposalAutoActivationCharacters()
    {
        // Auto-activation characters. Each one is also checked in computeCompletionProposals: a
        // space needs a keyword before it, '.' and a lone ':' are suppressed unless explicit, and
        // '<' needs a preceding '.'.
        return new char[] {':', '.', ' ', '<'};
    }
    
    public char[] getContextInformationAutoActivationCharacters()
    {
        // pop when there is a parenthesis on a function call on a comma on parameters
        return new char[] {'(', ','};
    }
    
    /**
     * Typing '(' causes an implicit requery, for which local-category completion returns null.
     */
    public char[] getImplicitCompletionProposalRequeryChars()
    {
        return new char[] {'('};
    }
    
    
}
