/*
 * Wires the code model into the authoring product as an OSGi bundle: start hands an
 * AuthoringProductBridge to the code model activator service, then registers a RegistrarService;
 * stop looks the activator up again, deactivates it and shuts down the registrar.
 */
package com.adobe.flash.codemodel.authoring;

import com.adobe.flash.codemodel.authoring.bridge.AuthoringProductBridge;
import com.adobe.flash.codemodel.authoring.bridge.AuthoringRegistrar;
import com.adobe.flash.codemodel.authoring.services.RegistrarService;
import com.adobe.flash.services.IRegistrarService;
import com.adobe.flexbuilder.codemodel.internal.ICMActivator;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Activator installs the CM bundle into the product for Authoring.
 */
public class Activator implements BundleActivator
{

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception 
	{
        // The activator is found by interface name in the OSGi registry instead of being kept in a
        // field, so start and stop each repeat this lookup.
        ServiceReference ref = context.getServiceReference(ICMActivator.class.getName());
        ICMActivator activator = (ICMActivator)context.getService(ref);
        activator.activate(new AuthoringProductBridge());
        
        // Register Registrar Service
        context.registerService(IRegistrarService.class.getName(), new RegistrarService(), new Hashtable<String, Object>());
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception 
	{
        ServiceReference ref = context.getServiceReference(ICMActivator.class.getName());
        ICMActivator activator = (ICMActivator)context.getService(ref);
		// The activator is deactivated before the registrar shutdown, and the cast below only
		// succeeds if the registrar in use is an AuthoringRegistrar.
		activator.deactivate();
		((AuthoringRegistrar)CMFactoryInternal.getRegistrar()).shutdown();
	}
}
