/*
 * Stand-in for the code model's tree root of a project (the code model can't be had): its files
 * are kept in the unit of local files.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

public class ProjectRootNode extends BaseProjectRootNode
{
    private final ProjectUnitNode fLocalFiles = add(new ProjectUnitNode(""));

    public ProjectUnitNode getLocalFiles()
    {
        return fLocalFiles;
    }
}
