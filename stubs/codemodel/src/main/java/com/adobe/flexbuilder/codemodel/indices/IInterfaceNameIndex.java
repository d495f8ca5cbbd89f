/*
 * Stand-in for the code model's interface index (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IInterface;

public interface IInterfaceNameIndex
{
    IInterface getByQualifiedName(String qualifiedName);
}
