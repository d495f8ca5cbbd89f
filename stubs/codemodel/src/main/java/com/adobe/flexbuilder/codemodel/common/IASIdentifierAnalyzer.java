/*
 * Stand-in for the code model's identifier rules (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.common;

public interface IASIdentifierAnalyzer
{
    boolean isValidIdentifierPart(char c);
}
