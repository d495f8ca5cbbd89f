/*
 * Stand-in for the code model's ActionScript parser (the code model can't be had): a small
 * declaration scanner. It reads packages, imports, classes and interfaces with what they extend
 * and implement, functions with their arguments and return types, variables and constants with
 * their types, namespaces, and the locals of function bodies, each with its place in the text.
 * Statements and expressions are passed over, not parsed.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.definitions.IFunction.FunctionClassification;
import com.adobe.flexbuilder.codemodel.definitions.INamespace.NamespaceClassification;
import com.adobe.flexbuilder.codemodel.definitions.IVariable.VariableClassification;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.scanner.ASScanner;
import com.adobe.flexbuilder.codemodel.scanner.ASScanner.Token;
import com.adobe.flexbuilder.codemodel.scanner.IASToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ASParser
{
    /** The kind of block being read: it decides how its declarations are classified. */
    private enum Context { FILE, PACKAGE, CLASS, INTERFACE, FUNCTION }

    private static final Set<String> ACCESS = new HashSet<String>(Arrays.asList("public", "private", "protected", "internal"));
    private static final Set<String> OTHER_MODIFIERS = new HashSet<String>(Arrays.asList("final", "native", "virtual"));
    private static final Set<String> DECLARATIONS = new HashSet<String>(Arrays.asList("class", "interface", "function", "var", "const", "namespace"));
    private static final Set<String> STATEMENT_STARTS = new HashSet<String>(Arrays.asList("var", "const", "class", "interface",
            "package", "import", "public", "private", "protected", "internal", "static", "override"));

    private final String fText;
    private final List<Token> fTokens;
    private int fIndex;

    private ASParser(String text)
    {
        fText = text;
        fTokens = ASScanner.scan(text);
    }

    public static FileNode parse(String path, String text, Project project)
    {
        FileNode file = new FileNode(path, text, project);
        new ASParser(text).block(file, Context.FILE);
        return file;
    }

    // ---- tokens

    private boolean at(String text)
    {
        return fIndex < fTokens.size() && fTokens.get(fIndex).is(text);
    }

    private boolean atIdentifier()
    {
        return fIndex < fTokens.size() && fTokens.get(fIndex).getTokenKind() == IASToken.ASTokenKind.IDENTIFIER;
    }

    private Token next()
    {
        return fTokens.get(fIndex++);
    }

    private int lastEnd()
    {
        return fIndex > 0 ? fTokens.get(fIndex - 1).getEnd() : 0;
    }

    /** Passes over a bracketed group, the current token being its opener. */
    private void skipGroup()
    {
        int depth = 0;
        do
        {
            Token token = next();
            if (token.is("(") || token.is("[") || token.is("{"))
                depth++;
            else if (token.is(")") || token.is("]") || token.is("}"))
                depth--;
        }
        while (depth > 0 && fIndex < fTokens.size());
    }

    /**
     * Passes over an expression up to a "," or ";" of its own level, a bracket it didn't open, a
     * word that starts a declaration, or a line break where the expression could have ended.
     */
    private void skipExpression()
    {
        while (fIndex < fTokens.size())
        {
            Token token = fTokens.get(fIndex);
            if (token.is(",") || token.is(";") || token.is(")") || token.is("]") || token.is("}"))
                return;
            if (token.is("(") || token.is("[") || token.is("{"))
            {
                skipGroup();
                continue;
            }
            if (STATEMENT_STARTS.contains(token.text) || (fIndex > 0 && endsExpression(fTokens.get(fIndex - 1))
                    && token.getTokenKind() == IASToken.ASTokenKind.IDENTIFIER && lineBreakBefore(token)))
                return;
            fIndex++;
        }
    }

    private static boolean endsExpression(Token token)
    {
        return token.getTokenKind() != IASToken.ASTokenKind.PUNCTUATION || token.is(")") || token.is("]");
    }

    private boolean lineBreakBefore(Token token)
    {
        String gap = fText.substring(lastEnd(), token.getStart());
        return gap.indexOf('\n') >= 0 || gap.indexOf('\r') >= 0;
    }

    /** A type as written: a dotted name, "*", or Vector.<T>. */
    private IdentifierNode typeExpression()
    {
        if (fIndex >= fTokens.size())
            return null;
        int start = fTokens.get(fIndex).getStart();
        if (at("*"))
        {
            fIndex++;
        }
        else
        {
            while (atIdentifier())
            {
                fIndex++;
                if (at(".") && fIndex + 1 < fTokens.size() && fTokens.get(fIndex + 1).is("<"))
                {
                    fIndex++;
                    int depth = 0;
                    do
                    {
                        Token token = next();
                        depth += token.is("<") ? 1 : token.is(">") ? -1 : 0;
                    }
                    while (depth > 0 && fIndex < fTokens.size());
                    break;
                }
                if (!at("."))
                    break;
                fIndex++;
            }
        }
        int end = lastEnd();
        return end > start ? new IdentifierNode(fText.substring(start, end).replaceAll("\\s", ""), start, end) : null;
    }

    // ---- declarations

    /** Reads the declarations of a block up to its closing brace, which it leaves to the caller. */
    private void block(ScopeNode scope, Context context)
    {
        String namespace = null;
        Set<ASModifier> modifiers = EnumSet.noneOf(ASModifier.class);
        int start = -1;
        while (fIndex < fTokens.size())
        {
            Token token = fTokens.get(fIndex);
            if (token.is("}") && context != Context.FILE)
                return;
            if (start < 0)
                start = token.getStart();
            if (token.is("static") || token.is("override") || token.is("dynamic") || OTHER_MODIFIERS.contains(token.text))
            {
                if (!OTHER_MODIFIERS.contains(token.text))
                    modifiers.add(ASModifier.valueOf(token.text.toUpperCase()));
                fIndex++;
                continue;
            }
            boolean declaration = fIndex + 1 < fTokens.size() && DECLARATIONS.contains(fTokens.get(fIndex + 1).text);
            if (ACCESS.contains(token.text) || (declaration && context != Context.FUNCTION && atIdentifier()
                    && !DECLARATIONS.contains(token.text) && !STATEMENT_STARTS.contains(token.text)))
            {
                // an access word, or a user namespace written where an access word stands
                namespace = ACCESS.contains(token.text) || namespace == null ? token.text : namespace;
                fIndex++;
                continue;
            }
            if (token.is("package") && context == Context.FILE)
                packageDeclaration(scope, start);
            else if (token.is("import"))
                importStatement(scope);
            else if (token.is("class") || token.is("interface"))
                typeDeclaration(scope, namespace, modifiers, start);
            else if (token.is("function"))
                functionDeclaration(scope, context, namespace, modifiers, start);
            else if (token.is("var") || token.is("const"))
                variableDeclaration(scope, context, namespace, modifiers, start);
            else if (token.is("namespace") && fIndex + 1 < fTokens.size()
                    && fTokens.get(fIndex + 1).getTokenKind() == IASToken.ASTokenKind.IDENTIFIER)
                namespaceDeclaration(scope, context, namespace, modifiers, start);
            else if (token.is("{") && context == Context.FUNCTION)
            {
                fIndex++;
                block(scope, context);
                if (fIndex < fTokens.size())
                    fIndex++;
            }
            else if (token.is("{") || token.is("["))
                skipGroup();
            else
                fIndex++;
            namespace = null;
            modifiers = EnumSet.noneOf(ASModifier.class);
            start = -1;
        }
    }

    /** Reads "{ ... }" into a new block and returns it, spanning the inside of the braces. */
    private ScopeNode body(Context context)
    {
        ScopeNode body = new ScopeNode(next().getEnd(), fText.length());
        block(body, context);
        if (fIndex < fTokens.size())
            body.fEnd = next().getStart();
        return body;
    }

    private void packageDeclaration(ScopeNode scope, int start)
    {
        fIndex++;
        IdentifierNode name = atIdentifier() ? typeExpression() : null;
        PackageNode pkg = scope.add(new PackageNode(name == null ? "" : name.getName(),
                name == null ? lastEnd() : name.getStart(), start, fText.length()));
        if (at("{"))
        {
            pkg.setBody(body(Context.PACKAGE));
            pkg.fEnd = lastEnd();
        }
    }

    private void importStatement(ScopeNode scope)
    {
        int start = next().getStart();
        StringBuilder name = new StringBuilder();
        while (atIdentifier() || at(".") || at("*"))
            name.append(next().text);
        if (at(";"))
            fIndex++;
        scope.add(new ImportNode(name.toString(), start, lastEnd()));
    }

    private void typeDeclaration(ScopeNode scope, String namespace, Set<ASModifier> modifiers, int start)
    {
        boolean isInterface = next().is("interface");
        if (!atIdentifier())
            return;
        Token name = next();
        List<String> bases = new ArrayList<String>();
        while (at("extends") || at("implements") || at(","))
        {
            fIndex++;
            IdentifierNode base = typeExpression();
            if (base != null)
                bases.add(base.getName());
        }
        TypeNode type = scope.add(isInterface
                ? new TypeNode.InterfaceNode(name.text, name.getStart(), namespace, modifiers, bases, start, lastEnd())
                : new TypeNode.ClassNode(name.text, name.getStart(), namespace, modifiers, bases, start, lastEnd()));
        if (at("{"))
        {
            type.setBody(body(isInterface ? Context.INTERFACE : Context.CLASS));
            type.fEnd = lastEnd();
        }
    }

    private void functionDeclaration(ScopeNode scope, Context context, String namespace, Set<ASModifier> modifiers, int start)
    {
        fIndex++;
        boolean getter = at("get") && fIndex + 1 < fTokens.size() && fTokens.get(fIndex + 1).getTokenKind() == IASToken.ASTokenKind.IDENTIFIER;
        boolean setter = at("set") && fIndex + 1 < fTokens.size() && fTokens.get(fIndex + 1).getTokenKind() == IASToken.ASTokenKind.IDENTIFIER;
        if (getter || setter)
            fIndex++;
        if (!atIdentifier())
            return; // a function expression: its body is read as part of the block around it
        Token name = next();
        FunctionClassification classification = context == Context.CLASS ? FunctionClassification.CLASS_MEMBER
                : context == Context.INTERFACE ? FunctionClassification.INTERFACE_MEMBER
                : context == Context.PACKAGE ? FunctionClassification.PACKAGE_MEMBER
                : context == Context.FILE ? FunctionClassification.FILE_MEMBER : FunctionClassification.LOCAL;
        FunctionNode function = scope.add(new FunctionNode(name.text, name.getStart(),
                context == Context.INTERFACE && namespace == null ? "public" : namespace,
                modifiers, classification, getter, setter, start, fText.length()));
        if (at("("))
        {
            fIndex++;
            while (fIndex < fTokens.size() && !at(")"))
            {
                int argumentStart = fTokens.get(fIndex).getStart();
                boolean rest = at("...");
                if (rest)
                    fIndex++;
                if (!atIdentifier())
                {
                    fIndex++;
                    continue;
                }
                Token argument = next();
                IdentifierNode type = null;
                if (at(":"))
                {
                    fIndex++;
                    type = typeExpression();
                }
                String defaultValue = null;
                if (at("="))
                {
                    int valueStart = fTokens.get(++fIndex).getStart();
                    skipExpression();
                    defaultValue = fText.substring(valueStart, lastEnd());
                }
                function.add(new VariableNode.ArgumentNode(argument.text, argument.getStart(), type, rest, defaultValue,
                        argumentStart, lastEnd()));
                if (at(","))
                    fIndex++;
            }
            if (at(")"))
                fIndex++;
        }
        if (at(":"))
        {
            fIndex++;
            function.setReturnType(typeExpression());
        }
        if (at("{"))
            function.add(body(Context.FUNCTION));
        else if (at(";"))
            fIndex++;
        function.fEnd = lastEnd();
    }

    private void variableDeclaration(ScopeNode scope, Context context, String namespace, Set<ASModifier> modifiers, int start)
    {
        fIndex++;
        VariableClassification classification = context == Context.CLASS ? VariableClassification.CLASS_MEMBER
                : context == Context.INTERFACE ? VariableClassification.INTERFACE_MEMBER
                : context == Context.PACKAGE ? VariableClassification.PACKAGE_MEMBER
                : context == Context.FILE ? VariableClassification.FILE_MEMBER : VariableClassification.LOCAL;
        while (atIdentifier())
        {
            Token name = next();
            IdentifierNode type = null;
            if (at(":"))
            {
                fIndex++;
                type = typeExpression();
            }
            if (at("="))
            {
                fIndex++;
                skipExpression();
            }
            scope.add(new VariableNode(name.text, name.getStart(), namespace, modifiers, classification, type, start, lastEnd()));
            if (!at(","))
                break;
            fIndex++;
            start = fTokens.get(fIndex - 1).getEnd();
        }
        if (at(";"))
            fIndex++;
    }

    private void namespaceDeclaration(ScopeNode scope, Context context, String namespace, Set<ASModifier> modifiers, int start)
    {
        fIndex++;
        Token name = next();
        String uri = null;
        if (at("="))
        {
            fIndex++;
            if (fIndex < fTokens.size() && fTokens.get(fIndex).getTokenKind() == IASToken.ASTokenKind.STRING)
                uri = next().text;
        }
        if (at(";"))
            fIndex++;
        scope.add(new NamespaceNode(name.text, name.getStart(), namespace, modifiers,
                context == Context.CLASS ? NamespaceClassification.CLASS_MEMBER
                : context == Context.PACKAGE ? NamespaceClassification.PACKAGE_MEMBER
                : context == Context.FILE ? NamespaceClassification.FILE_MEMBER : NamespaceClassification.LOCAL,
                uri, start, lastEnd()));
    }
}
