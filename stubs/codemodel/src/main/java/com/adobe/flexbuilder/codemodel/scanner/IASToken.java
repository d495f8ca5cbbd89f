/*
 * Stand-in for the code model's ActionScript token (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.scanner;

public interface IASToken
{
    enum ASTokenKind { IDENTIFIER, NUMBER, STRING, SEMICOLON, PUNCTUATION }

    ASTokenKind getTokenKind();

    int getStart();

    int getEnd();
}
