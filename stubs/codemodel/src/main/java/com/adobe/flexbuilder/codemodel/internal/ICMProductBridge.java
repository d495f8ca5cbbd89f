/*
 * Stand-in for the code model's product bridge (the code model can't be had): the parts the
 * product supplies to the model.
 */
package com.adobe.flexbuilder.codemodel.internal;

import com.adobe.flexbuilder.codemodel.common.ICMConfiguration;
import com.adobe.flexbuilder.codemodel.internal.project.IWorkspaceSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectManager;
import com.adobe.flexbuilder.codemodel.project.IRegistrar;

public interface ICMProductBridge
{
    ICMConfiguration getConfiguration();

    IWorkspaceSpecification createWorkspaceSpecification();

    IRegistrar createRegistrar();

    ProjectManager createProjectManager();

    ICMClassPathBridge createClassPathBridge();
}
