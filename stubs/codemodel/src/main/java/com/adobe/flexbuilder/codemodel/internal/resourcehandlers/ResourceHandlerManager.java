/*
 * Stand-in for the code model's resource handlers (the code model can't be had): folders are
 * looked into; ActionScript files are scanned and SWC libraries read.
 */
package com.adobe.flexbuilder.codemodel.internal.resourcehandlers;

import com.adobe.flexbuilder.codemodel.internal.project.FileSpecification;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourceHandlerManager
{
    public boolean canInspectContainer(IFileSpecification file)
    {
        return new File(file.getPath()).isDirectory();
    }

    /** The folder's entries, in name order. */
    public List<IFileSpecification> inspectContainer(IFileSpecification folder)
    {
        List<IFileSpecification> files = new ArrayList<IFileSpecification>();
        File[] entries = new File(folder.getPath()).listFiles();
        if (entries != null)
        {
            Arrays.sort(entries);
            for (File entry : entries)
                files.add(new FileSpecification(entry.getPath()));
        }
        return files;
    }

    public boolean canParseFile(IFileSpecification file)
    {
        String path = file.getPath().toLowerCase();
        return (path.endsWith(".as") || path.endsWith(".swc")) && !new File(file.getPath()).isDirectory();
    }
}
