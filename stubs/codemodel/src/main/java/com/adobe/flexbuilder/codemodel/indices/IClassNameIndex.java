/*
 * Stand-in for the code model's class index (the code model can't be had): the project's classes
 * by qualified name.
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IClass;

public interface IClassNameIndex
{
    IClass getByQualifiedName(String qualifiedName);
}
