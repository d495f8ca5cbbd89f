/*
 * Stand-in for the code model's bundle activator (the code model can't be had): registers the
 * activation service through which the product hands in its bridge.
 */
package com.adobe.flexbuilder.codemodel.internal;

import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class CodeModelActivator implements BundleActivator, ICMActivator
{
    public void start(BundleContext context)
    {
        context.registerService(ICMActivator.class.getName(), this, new Hashtable<String, Object>());
    }

    public void stop(BundleContext context)
    {
    }

    public void activate(ICMProductBridge bridge)
    {
        CMFactoryInternal.activate(bridge);
    }

    public void deactivate()
    {
        CMFactoryInternal.deactivate();
    }
}
