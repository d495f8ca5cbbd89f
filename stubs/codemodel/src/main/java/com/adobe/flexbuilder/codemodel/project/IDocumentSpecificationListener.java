/*
 * Stand-in for the code model's document listener (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.project;

public interface IDocumentSpecificationListener
{
    void documentAboutToChange(IDocumentSpecification document);

    void documentChanged(IDocumentSpecification document);
}
