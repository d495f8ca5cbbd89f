/*
 * Stand-in for the code model's file reference (the code model can't be had): a file on disk.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import com.adobe.flexbuilder.codemodel.project.IFileSpecification;

public class FileSpecification implements IFileSpecification
{
    private final String fPath;

    public FileSpecification(String path)
    {
        fPath = path;
    }

    public String getPath() { return fPath; }
}
