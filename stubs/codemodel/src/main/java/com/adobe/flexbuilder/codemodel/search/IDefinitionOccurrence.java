/*
 * Stand-in for the code model's search result that refers to a definition (the code model can't
 * be had).
 */
package com.adobe.flexbuilder.codemodel.search;

import com.adobe.flexbuilder.codemodel.tree.IASNode;

public interface IDefinitionOccurrence extends IOccurrence
{
    IASNode getNode();
}
