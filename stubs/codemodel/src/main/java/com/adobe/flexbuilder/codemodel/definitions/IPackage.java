/*
 * Stand-in for the code model's package definition (the code model can't be had): a package
 * block of one file.
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

public interface IPackage extends IScopedDefinition
{
    IDefinition[] getAllMembers(ASDefinitionFilter filter);

    IScopedNode getScope();

    IASNode getParent();

    int getStart();

    int getEnd();
}
