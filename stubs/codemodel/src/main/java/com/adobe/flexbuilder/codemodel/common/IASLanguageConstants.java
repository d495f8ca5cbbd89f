/*
 * Stand-in for the code model's ActionScript language names (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.common;

public interface IASLanguageConstants
{
    String void_ = "void";
    String Vector = "Vector";
    String Object = "Object";

    /** The top-level types every ActionScript program sees without an import. */
    String[] BUILT_INS = { "*", "void", "int", "uint", "Number", "String", "Boolean", "Object", "Array",
            "Function", "Class", "Date", "RegExp", "Error", "XML", "XMLList", "Namespace", "QName", "Vector" };
}
