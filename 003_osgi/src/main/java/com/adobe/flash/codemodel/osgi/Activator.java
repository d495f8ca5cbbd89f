/*
 * When the OSGi framework starts this bundle, it passes the bundle's context to a newly created
 * Woodstox activator.
 */
package com.adobe.flash.codemodel.osgi;

import com.ctc.wstx.osgi.WstxBundleActivator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// Registers the Woodstox StAX providers with the OSGi framework
		WstxBundleActivator wstxActivator = new WstxBundleActivator();
		// Any exception from the Woodstox start propagates unchanged, so a failure there makes
		// this bundle's start fail.
		wstxActivator.start(bundleContext);
	}
	
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
	}
}
