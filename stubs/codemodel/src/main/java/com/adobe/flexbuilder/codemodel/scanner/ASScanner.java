/*
 * Stand-in for the code model's ActionScript scanner (the code model can't be had): splits text
 * into names, numbers, strings and punctuation, skipping white space and comments. It repairs
 * what it can't close: an open string ends at the line's end, an open comment at the text's end.
 */
package com.adobe.flexbuilder.codemodel.scanner;

import java.util.ArrayList;
import java.util.List;

public class ASScanner
{
    public static class Token implements IASToken
    {
        public final ASTokenKind kind;
        public final String text;
        public final int start;

        Token(ASTokenKind kind, String text, int start)
        {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        public ASTokenKind getTokenKind() { return kind; }

        public int getStart() { return start; }

        public int getEnd() { return start + text.length(); }

        public boolean is(String s) { return text.equals(s); }
    }

    public static boolean isIdentifierPart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    public static List<Token> scan(String text)
    {
        List<Token> tokens = new ArrayList<Token>();
        int n = text.length();
        int i = 0;
        while (i < n)
        {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (text.startsWith("//", i))
            {
                while (i < n && text.charAt(i) != '\n' && text.charAt(i) != '\r')
                    i++;
            }
            else if (text.startsWith("/*", i))
            {
                int close = text.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
            }
            else if (c == '"' || c == '\'')
            {
                i++;
                while (i < n && text.charAt(i) != c && text.charAt(i) != '\n' && text.charAt(i) != '\r')
                    i += text.charAt(i) == '\\' ? 2 : 1;
                i = Math.min(n, i < n && text.charAt(i) == c ? i + 1 : i);
                tokens.add(new Token(IASToken.ASTokenKind.STRING, text.substring(start, i), start));
            }
            else if (isIdentifierPart(c))
            {
                while (i < n && (isIdentifierPart(text.charAt(i)) || (Character.isDigit(c) && text.charAt(i) == '.')))
                    i++;
                tokens.add(new Token(Character.isDigit(c) ? IASToken.ASTokenKind.NUMBER : IASToken.ASTokenKind.IDENTIFIER,
                        text.substring(start, i), start));
            }
            else
            {
                i += text.startsWith("...", i) ? 3 : 1;
                tokens.add(new Token(c == ';' ? IASToken.ASTokenKind.SEMICOLON : IASToken.ASTokenKind.PUNCTUATION,
                        text.substring(start, i), start));
            }
        }
        return tokens;
    }
}
