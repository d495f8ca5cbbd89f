/*
 * Stand-in for the code model's syntax tree (the code model can't be had): the node that the
 * stand-in's declaration scanner builds, a span of a file with its children.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

import java.util.ArrayList;
import java.util.List;

public class ASNode implements IASNode
{
    protected ASNode fParent;
    protected final List<ASNode> fChildren = new ArrayList<ASNode>();
    protected int fStart;
    protected int fEnd;

    public ASNode(int start, int end)
    {
        fStart = start;
        fEnd = end;
    }

    public <T extends ASNode> T add(T child)
    {
        child.fParent = this;
        fChildren.add(child);
        return child;
    }

    public IASNode getAncestorOfType(Class<?> type)
    {
        for (IASNode node = fParent; node != null; node = node.getParent())
        {
            if (type.isInstance(node))
                return node;
        }
        return null;
    }

    public IASNode[] getChildren() { return fChildren.toArray(new IASNode[0]); }

    public IASNode getParent() { return fParent; }

    public int getStart() { return fStart; }

    public int getEnd() { return fEnd; }

    public String getPackageName()
    {
        IASNode pkg = this instanceof IPackage ? this : getAncestorOfType(IPackage.class);
        return pkg == null ? "" : ((IPackage)pkg).getName();
    }

    public IASNode getSucceedingNode(int offset)
    {
        for (ASNode child : fChildren)
        {
            if (child.fStart >= offset)
                return child;
        }
        return null;
    }

    public boolean contains(int offset)
    {
        return fStart <= offset && offset <= fEnd;
    }

    /** The deepest node here that holds the offset. */
    public ASNode findNode(int offset)
    {
        for (ASNode child : fChildren)
        {
            if (child.contains(offset))
                return child.findNode(offset);
        }
        return this;
    }

    public FileNode getFile()
    {
        return this instanceof FileNode ? (FileNode)this : (FileNode)getAncestorOfType(FileNode.class);
    }
}
