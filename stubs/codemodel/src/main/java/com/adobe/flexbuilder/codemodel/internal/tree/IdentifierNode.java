/*
 * Stand-in for the code model's name node (the code model can't be had): a simple or dotted name,
 * such as a declared type.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.tree.IIdentifierNode;

public class IdentifierNode extends ASNode implements IIdentifierNode
{
    private final String fName;

    public IdentifierNode(String name, int start, int end)
    {
        super(start, end);
        fName = name;
    }

    public String getName() { return fName; }

    /** The type the name stands for in its file. */
    public IDefinition getDefinition(ASDefinitionCache cache)
    {
        FileNode file = getFile();
        return file == null ? null : file.resolveType(fName);
    }
}
