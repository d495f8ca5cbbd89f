/*
 * Stand-in for the code model's open document (the code model can't be had): its path and its
 * text as the editor holds it.
 */
package com.adobe.flexbuilder.codemodel.project;

import org.eclipse.core.runtime.IPath;

public interface IDocumentSpecification
{
    IPath getPath();

    String get();

    String get(int start, int length) throws Exception;

    char getChar(int offset) throws Exception;

    int getLength();

    void addDocumentListener(IDocumentSpecificationListener listener);

    void removeDocumentListener(IDocumentSpecificationListener listener);
}
