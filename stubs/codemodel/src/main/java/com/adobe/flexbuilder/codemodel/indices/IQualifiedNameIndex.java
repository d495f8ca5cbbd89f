/*
 * Stand-in for the code model's index of top-level definitions by qualified name (the code model
 * can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IQualifiedNameIndex
{
    IDefinition getByQualifedName(String qualifiedName);
}
