package com.adobe.flash.codemodel.authoring.bridge;

import com.adobe.flexbuilder.codemodel.common.ICMConfiguration;
import com.adobe.flexbuilder.codemodel.internal.ICMClassPathBridge;
import com.adobe.flexbuilder.codemodel.internal.ICMProductBridge;
import com.adobe.flexbuilder.codemodel.internal.project.IWorkspaceSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectManager;
import com.adobe.flexbuilder.codemodel.project.IRegistrar;

/**
 * This class provides the glue necessary to integrate the code model into the
 * product. It supplies the configuration, workspace specification, registrar,
 * project manager and class path bridge.
 */
public class AuthoringProductBridge implements ICMProductBridge
{
	public ICMConfiguration getConfiguration()
	{
		// A new configuration object on each call.
		return new AuthoringConfig();
	}

	public IWorkspaceSpecification createWorkspaceSpecification()
	{
		// Each create method returns a new instance per call.
		return new AuthoringWorkspace();
	}

	public IRegistrar createRegistrar()
	{
		return new AuthoringRegistrar();
	}

	public ProjectManager createProjectManager()
	{
		return new ProjectManager();
	}
	
	public ICMClassPathBridge createClassPathBridge()
	{
		// Both hooks do nothing, so class loaders are left as they are.
		return new ICMClassPathBridge()
		{
			public void unbridgeContext(ClassLoader loader)
			{
				// Do nothing.
			}

			public void bridgeContext(ClassLoader loader)
			{
				// Do nothing.
			}
			
		};
	}
}
