/*
 * Stand-in for the code model's package index (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IPackage;

public interface IPackageNameIndex
{
    IPackage getByQualifiedName(String qualifiedName);
}
