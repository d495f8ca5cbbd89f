/*
 * Stand-in for the code model's reference to a file whose text an open document holds (the code
 * model can't be had).
 */
package com.adobe.flexbuilder.codemodel.internal.project;

import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;

public class FileDocumentSpecification implements IFileSpecification
{
    private final String fPath;
    private final IDocumentSpecification fDocument;

    public FileDocumentSpecification(String path, IDocumentSpecification document)
    {
        fPath = path;
        fDocument = document;
    }

    public String getPath() { return fPath; }

    public String getText() { return fDocument.get(); }
}
