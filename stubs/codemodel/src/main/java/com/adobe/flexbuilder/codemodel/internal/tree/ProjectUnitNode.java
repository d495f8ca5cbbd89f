/*
 * Stand-in for the code model's unit of files (the code model can't be had): the scanned files,
 * by path.
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import java.util.ArrayList;
import java.util.List;

public class ProjectUnitNode extends ASNode
{
    private final String fPath;

    public ProjectUnitNode(String path)
    {
        super(0, 0);
        fPath = path;
    }

    public String getPath() { return fPath; }

    public void removeAllChildren() { fChildren.clear(); }

    public List<FileNode> getFiles()
    {
        List<FileNode> files = new ArrayList<FileNode>();
        for (ASNode child : fChildren)
            files.add((FileNode)child);
        return files;
    }

    public FileNode getFile(String path)
    {
        for (FileNode file : getFiles())
        {
            if (file.getPath().equals(path))
                return file;
        }
        return null;
    }

    /** Puts the file in, in place of an older scan of the same path. */
    public void putFile(FileNode file)
    {
        removeFile(file.getPath());
        add(file);
    }

    public void removeFile(String path)
    {
        fChildren.remove(getFile(path));
    }
}
