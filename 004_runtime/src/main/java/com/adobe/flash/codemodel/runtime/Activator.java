/*
 * OSGi bundle activator: the framework calls start when the bundle starts and stop when it stops.
 */
package com.adobe.flash.codemodel.runtime;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    @Override
    public void start(BundleContext context) throws Exception {
        // The toString result is discarded, so start returns without changing any state.
        this.toString();
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {

    }
}
