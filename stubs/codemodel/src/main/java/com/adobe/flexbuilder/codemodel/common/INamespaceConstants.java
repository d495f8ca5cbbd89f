/*
 * Stand-in for the code model's names of the built-in namespaces (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.common;

public interface INamespaceConstants
{
    String public_ = "public";
    String private_ = "private";
    String protected_ = "protected";
    String internal_ = "internal";
}
