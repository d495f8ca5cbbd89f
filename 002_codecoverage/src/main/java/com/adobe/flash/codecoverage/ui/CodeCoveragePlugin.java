/*
 * Keeps the running plug-in instance in a static field that getDefault returns. start stores it
 * only after the superclass has started, and stop clears it before the superclass stops.
 */
package com.adobe.flash.codecoverage.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The code coverage plug-in's activator.
 */
public class CodeCoveragePlugin extends AbstractUIPlugin
{
	private static CodeCoveragePlugin plugin;

	/**
	 * The application of the player that connected last.
	 */
	private String currentApplication;

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static CodeCoveragePlugin getDefault()
	{
		// Null before start and after stop.
		return plugin;
	}

	public void setCurentApplication(String application)
	{
		currentApplication = application;
	}
}
