/*
 * Stand-in for the code model's project tree root (the code model can't be had): one unit of
 * files per project source.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.internal.project.ProjectSource;
import com.adobe.flexbuilder.codemodel.tree.IProjectRootNode;

public class BaseProjectRootNode extends ASNode implements IProjectRootNode
{
    public BaseProjectRootNode()
    {
        super(0, 0);
    }

    /** The unit of that source's path, added if the root has none yet. */
    public ProjectUnitNode getOrAddUnit(ProjectSource source)
    {
        String path = source.getPath() == null ? "" : source.getPath().toOSString();
        for (ASNode child : fChildren)
        {
            if (child instanceof ProjectUnitNode && ((ProjectUnitNode)child).getPath().equals(path))
                return (ProjectUnitNode)child;
        }
        return add(new ProjectUnitNode(path));
    }
}
