/*
 * Stand-in for the code model's relay of code changes (the code model can't be had): when a
 * project's description changes, its listeners are told, for each open document, that the
 * document is about to be read again.
 */
package com.adobe.flexbuilder.codemodel.internal.common;

import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecificationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CodeChangeProxy
{
    private final List<IDocumentSpecificationListener> fListeners = new CopyOnWriteArrayList<IDocumentSpecificationListener>();

    public void addListener(IDocumentSpecificationListener listener) { fListeners.add(listener); }

    public void removeListener(IDocumentSpecificationListener listener) { fListeners.remove(listener); }

    public void projectDescriptionChanged()
    {
        for (IDocumentSpecification document : CMFactoryInternal.getManager().getOpenDocuments())
        {
            for (IDocumentSpecificationListener listener : fListeners)
                listener.documentAboutToChange(document);
        }
    }
}
