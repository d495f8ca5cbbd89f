/*
 * Stand-in for the code model's registrar (the code model can't be had), which the product
 * supplies: it registers projects and open files with the model.
 */
package com.adobe.flexbuilder.codemodel.project;

import org.eclipse.core.runtime.IPath;

public interface IRegistrar
{
    boolean isProjectRegistered(IPath projectPath);

    boolean registerFile(IDocumentSpecification document, IPath filePath, IProjectLoadListener listener);
}
