/*
 * Stand-in for the code model's internal entry point (the code model can't be had): the parts
 * the product's bridge supplies on activation, and the model's own services.
 */
package com.adobe.flexbuilder.codemodel.internal.common;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IASIdentifierAnalyzer;
import com.adobe.flexbuilder.codemodel.common.ICMConfiguration;
import com.adobe.flexbuilder.codemodel.internal.ICMClassPathBridge;
import com.adobe.flexbuilder.codemodel.internal.ICMProductBridge;
import com.adobe.flexbuilder.codemodel.internal.project.IWorkspaceSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectManager;
import com.adobe.flexbuilder.codemodel.internal.resourcehandlers.ResourceHandlerManager;
import com.adobe.flexbuilder.codemodel.project.IRegistrar;
import com.adobe.flexbuilder.codemodel.scanner.ASScanner;

public class CMFactoryInternal extends CMFactory
{
    private static ICMConfiguration fConfiguration;
    private static IWorkspaceSpecification fWorkspace;
    private static IRegistrar fRegistrar;
    private static ICMClassPathBridge fClassPathBridge;
    private static final CodeChangeProxy fCodeChangeProxy = new CodeChangeProxy();
    private static final ResourceHandlerManager fResourceHandlers = new ResourceHandlerManager();
    private static final ImportTargetFactory fImportTargets = new ImportTargetFactory();

    /** Takes the product's parts; the registrar last, as it may register with the model. */
    public static void activate(ICMProductBridge bridge)
    {
        synchronized (getLockObject())
        {
            fConfiguration = bridge.getConfiguration();
            fWorkspace = bridge.createWorkspaceSpecification();
            fManager = bridge.createProjectManager();
            fClassPathBridge = bridge.createClassPathBridge();
            fClassPathBridge.bridgeContext(CMFactoryInternal.class.getClassLoader());
            fRegistrar = bridge.createRegistrar();
        }
    }

    /** Closes every project; the product's parts stay reachable for its own shutdown. */
    public static void deactivate()
    {
        synchronized (getLockObject())
        {
            for (Project project : getManager().getProjects())
                getManager().projectDeleted(project);
            if (fClassPathBridge != null)
                fClassPathBridge.unbridgeContext(CMFactoryInternal.class.getClassLoader());
        }
    }

    public static ProjectManager getManager()
    {
        return (ProjectManager)CMFactory.getManager();
    }

    public static ICMConfiguration getConfiguration() { return fConfiguration; }

    public static IWorkspaceSpecification getWorkspace() { return fWorkspace; }

    public static IRegistrar getRegistrar() { return fRegistrar; }

    public static ResourceHandlerManager getResourceHandlerManager() { return fResourceHandlers; }

    public static CodeChangeProxy getCodeChangeProxy() { return fCodeChangeProxy; }

    public static ImportTargetFactory getImportTargetFactory() { return fImportTargets; }

    public static IASIdentifierAnalyzer getASIdentifierAnalyzer()
    {
        return ASScanner::isIdentifierPart;
    }
}
