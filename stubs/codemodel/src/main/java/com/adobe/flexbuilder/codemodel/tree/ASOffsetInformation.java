/*
 * Stand-in for the code model's offset information (the code model can't be had): what stands
 * at an offset of a scanned file. The node comes from the tree; what is being typed there, and
 * which call holds the offset, come from the file's text around the offset, with names resolved
 * in the scope of the node.
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.common.INamespaceConstants;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.internal.tree.ASNode;
import com.adobe.flexbuilder.codemodel.internal.tree.DefinitionNode;
import com.adobe.flexbuilder.codemodel.internal.tree.FileNode;
import com.adobe.flexbuilder.codemodel.internal.tree.FunctionNode;
import com.adobe.flexbuilder.codemodel.internal.tree.IdentifierNode;
import com.adobe.flexbuilder.codemodel.internal.tree.ScopeNode;
import com.adobe.flexbuilder.codemodel.internal.tree.TypeNode;
import com.adobe.flexbuilder.codemodel.internal.tree.VariableNode;
import com.adobe.flexbuilder.codemodel.scanner.ASScanner;
import com.adobe.flexbuilder.codemodel.scanner.ASScanner.Token;
import com.adobe.flexbuilder.codemodel.scanner.IASToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ASOffsetInformation
{
    private final int fNodeOffset;
    private final int fOffset;
    private final IASNode fRoot;

    public ASOffsetInformation(int offset, IASNode root)
    {
        this(offset, offset, root);
    }

    /** nodeOffset places the node; offset is where the caret is. */
    public ASOffsetInformation(int nodeOffset, int offset, IASNode root)
    {
        fNodeOffset = nodeOffset;
        fOffset = offset;
        fRoot = root;
    }

    public IASNode getRootNode() { return fRoot; }

    /** The deepest node that holds the offset. */
    public IASNode getContainingNode()
    {
        return fRoot instanceof ASNode ? ((ASNode)fRoot).findNode(fNodeOffset) : null;
    }

    public IASNode getContainingNodeOfType(Class<?> type)
    {
        IASNode node = getContainingNode();
        return node == null || type.isInstance(node) ? node : node.getAncestorOfType(type);
    }

    /** The dotted names in the text, such as "a.b.C", placed as if the text stood at offset. */
    public static IExpressionNode[] getQualifiedNames(String text, int offset)
    {
        List<IExpressionNode> names = new ArrayList<IExpressionNode>();
        List<Token> tokens = ASScanner.scan(text);
        int k = 0;
        while (k < tokens.size())
        {
            if (tokens.get(k).getTokenKind() != IASToken.ASTokenKind.IDENTIFIER)
            {
                k++;
                continue;
            }
            int start = tokens.get(k).getStart();
            int end = tokens.get(k++).getEnd();
            while (k + 1 < tokens.size() && tokens.get(k).is(".") && tokens.get(k).getStart() == end
                    && tokens.get(k + 1).getTokenKind() == IASToken.ASTokenKind.IDENTIFIER && tokens.get(k + 1).getStart() == end + 1)
            {
                end = tokens.get(k + 1).getEnd();
                k += 2;
            }
            names.add(new IdentifierNode(text.substring(start, end), offset + start, offset + end));
        }
        return names.toArray(new IExpressionNode[0]);
    }

    /**
     * LOCAL for a name being typed (its definitions are what the enclosing scope sees); after
     * "expression." MEMBER_ACCESS, with the members of the expression's type that this place may
     * reach: static ones after a type's name, instance ones after a value. None inside a comment
     * or a string.
     */
    public CompletionInformation getCompletionInfo(ASDefinitionCache cache)
    {
        if (!(fRoot instanceof FileNode))
            return null;
        String text = ((FileNode)fRoot).getText();
        int offset = Math.max(0, Math.min(fOffset, text.length()));
        // a character put at the offset is taken into the comment or string that holds it
        List<Token> tokens = ASScanner.scan(text.substring(0, offset) + ";");
        if (tokens.isEmpty() || tokens.get(tokens.size() - 1).getStart() != offset)
            return null;
        int start = offset;
        while (start > 0 && ASScanner.isIdentifierPart(text.charAt(start - 1)))
            start--;
        ASNode node = (ASNode)getContainingNode();
        IASNode function = node instanceof FunctionNode ? node : node.getAncestorOfType(FunctionNode.class);
        boolean staticContext = function != null && ((FunctionNode)function).hasModifier(ASModifier.STATIC);
        if (start > 0 && text.charAt(start - 1) == '.')
        {
            int end = start - 1;
            int begin = end;
            while (begin > 0 && (ASScanner.isIdentifierPart(text.charAt(begin - 1)) || text.charAt(begin - 1) == '.'))
                begin--;
            boolean[] isStatic = new boolean[1];
            TypeNode type = typeOf(text.substring(begin, end), node, isStatic);
            IDefinition[] members = type == null ? new IDefinition[0] : reachableMembers(type, isStatic[0], node);
            return new CompletionInformation(CompletionInformation.CompletionCategory.MEMBER_ACCESS, start, members, node, staticContext);
        }
        return new CompletionInformation(CompletionInformation.CompletionCategory.LOCAL, start, new IDefinition[0], node, staticContext);
    }

    /** The function of the innermost call whose parentheses hold the offset, or null. */
    public ContextInformation getContextInfo()
    {
        if (!(fRoot instanceof FileNode))
            return null;
        List<Token> tokens = ASScanner.scan(((FileNode)fRoot).getText());
        Deque<Integer> open = new ArrayDeque<Integer>();
        for (int k = 0; k < tokens.size() && tokens.get(k).getStart() < fOffset; k++)
        {
            if (tokens.get(k).is("("))
                open.push(k);
            else if (tokens.get(k).is(")") && !open.isEmpty())
                open.pop();
        }
        ASNode node = (ASNode)getContainingNode();
        while (!open.isEmpty())
        {
            FunctionNode function = calledFunction(tokens, open.pop(), node);
            if (function != null)
                return new ContextInformation(new IDefinition[] { function });
        }
        return null;
    }

    /**
     * The function called by the name before the parenthesis at index k: a member, a function in
     * scope, or a constructor (after "new", of a type's name, or of the base class by "super").
     */
    private static FunctionNode calledFunction(List<Token> tokens, int k, ASNode node)
    {
        if (k == 0 || tokens.get(k - 1).getTokenKind() != IASToken.ASTokenKind.IDENTIFIER || (k > 1 && tokens.get(k - 2).is("function")))
            return null;
        String name = tokens.get(k - 1).text;
        int begin = k - 1;
        while (begin >= 2 && tokens.get(begin - 1).is(".") && tokens.get(begin - 2).getTokenKind() == IASToken.ASTokenKind.IDENTIFIER)
            begin -= 2;
        StringBuilder chain = new StringBuilder();
        for (int j = begin; j < k - 2; j++)
            chain.append(tokens.get(j).text);
        DefinitionNode called;
        if (begin > 0 && tokens.get(begin - 1).is("new"))
            called = (DefinitionNode)node.getFile().resolveType(chain.length() > 0 ? chain + "." + name : name);
        else if (chain.length() > 0)
            called = member(typeOf(chain.toString(), node, new boolean[1]), name);
        else if (name.equals("super"))
            called = typeOf("super", node, new boolean[1]);
        else
            called = lookup(name, node);
        if (called instanceof TypeNode)
            called = member((TypeNode)called, called.getName());
        return called instanceof FunctionNode ? (FunctionNode)called : null;
    }

    /** The definition a simple name stands for at the node: what its scope sees, else a type. */
    private static DefinitionNode lookup(String name, ASNode node)
    {
        ScopeNode scope = node instanceof ScopeNode ? (ScopeNode)node : (ScopeNode)node.getAncestorOfType(ScopeNode.class);
        List<IDefinition> visible = new ArrayList<IDefinition>();
        if (scope != null)
            scope.findAllDefinitions(new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL,
                    ASDefinitionFilter.SearchScopeValue.ALL_SCOPES, ASDefinitionFilter.AccessValue.ALL, scope), null, visible);
        for (IDefinition definition : visible)
        {
            if (definition.getName().equals(name))
                return (DefinitionNode)definition;
        }
        IType type = node.getFile().resolveType(name);
        return type instanceof DefinitionNode ? (DefinitionNode)type : null;
    }

    private static DefinitionNode member(TypeNode type, String name)
    {
        for (DefinitionNode member : type == null ? new ArrayList<DefinitionNode>() : type.getMembers(true))
        {
            if (member.getName().equals(name))
                return member;
        }
        return null;
    }

    /** The type of a variable, or of what a getter returns. */
    private static TypeNode typeOfValue(DefinitionNode definition)
    {
        IType type = definition instanceof VariableNode ? ((VariableNode)definition).resolveVariableType(null)
                : definition instanceof FunctionNode && ((FunctionNode)definition).isGetter()
                ? ((FunctionNode)definition).resolveReturnType(null) : null;
        return type instanceof TypeNode ? (TypeNode)type : null;
    }

    /**
     * The type an expression such as "this", "a", "a.b" or "pkg.Cls" stands for; isStatic tells
     * whether it names the type itself rather than a value of it.
     */
    private static TypeNode typeOf(String expression, ASNode node, boolean[] isStatic)
    {
        String[] parts = expression.split("\\.");
        if (parts.length == 0 || parts[0].length() == 0)
            return null;
        TypeNode enclosing = node instanceof TypeNode ? (TypeNode)node : (TypeNode)node.getAncestorOfType(TypeNode.class);
        TypeNode type = null;
        int next = 1;
        isStatic[0] = false;
        if (parts[0].equals("this"))
            type = enclosing;
        else if (parts[0].equals("super"))
            type = enclosing == null || enclosing.getBaseTypes().isEmpty() ? null : enclosing.getBaseTypes().get(0);
        else
        {
            DefinitionNode definition = lookup(parts[0], node);
            if (definition instanceof TypeNode)
            {
                type = (TypeNode)definition;
                isStatic[0] = true;
            }
            else if (definition != null)
                type = typeOfValue(definition);
            else
            {
                // a qualified type name: the shortest prefix that names a type
                String name = parts[0];
                for (next = 1; next < parts.length && type == null; next++)
                {
                    name += "." + parts[next];
                    IType found = node.getFile().resolveType(name);
                    type = found instanceof TypeNode ? (TypeNode)found : null;
                }
                isStatic[0] = type != null;
            }
        }
        for (; next < parts.length && type != null; next++)
        {
            type = typeOfValue(member(type, parts[next]));
            isStatic[0] = false;
        }
        return type;
    }

    /** The members of the type that code at the node may reach, static or not as asked, constructors left out. */
    private static IDefinition[] reachableMembers(TypeNode type, boolean isStatic, ASNode node)
    {
        TypeNode enclosing = node instanceof TypeNode ? (TypeNode)node : (TypeNode)node.getAncestorOfType(TypeNode.class);
        List<IDefinition> members = new ArrayList<IDefinition>();
        for (DefinitionNode member : type.getMembers(true))
        {
            if (member.hasModifier(ASModifier.STATIC) != isStatic || (member instanceof FunctionNode && ((FunctionNode)member).isConstructor()))
                continue;
            TypeNode owner = member.getOwnerType();
            if (owner == enclosing || member.hasNamespace(INamespaceConstants.public_)
                    || (member.hasNamespace(INamespaceConstants.protected_) && enclosing != null && enclosing.isInstanceOf(owner.getQualifiedName()))
                    || (member.hasNamespace(INamespaceConstants.internal_) && member.getPackageName().equals(node.getPackageName())))
                members.add(member);
        }
        return members.toArray(new IDefinition[0]);
    }
}
