package com.adobe.flash.profiler.ui;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class attaches all the initial set of default preference values to the plugin.
 * The available preferences kept persistent includes:<br>
 * 1)PortNumber for connection<br> 
 * 2)Whether memory profiling or the performance profiling is active<br>
 * 3)Patterns of classes to exclude from profiling<br>
 * 4)Whether to profile the builtin classes or not<br>
 * 5)Whether to keep instance paths, and the limits on GC paths and counts<br>
 *
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer 
{
	/**
	 * Defaults only apply where the user has stored no value, so changing a number here does not
	 * alter existing workspaces that already saved one.
	 */
	public void initializeDefaultPreferences()
	{
		IPreferenceStore store =  ProfilerPlugin.getDefault().getPreferenceStore();
		// The port the profiler connects on when nothing else is configured.
		store.setDefault("com.adobe.flash.profiler.PortNumber", 8813); //$NON-NLS-1$
		store.setDefault("com.adobe.flash.profiler.MemoryProfiling", true); //$NON-NLS-1$
		store.setDefault("com.adobe.flash.profiler.PerformanceProfiling", true); //$NON-NLS-1$
		// Comma separated class patterns; by default the flash, mx and spark packages are left out
		// of profiling.
		store.setDefault("com.adobe.flash.profiler.Excludes", "flash.*.*,mx.*.*,spark.*.*"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("com.adobe.flash.profiler.Builtins", true); //$NON-NLS-1$
		store.setDefault("com.adobe.flash.profiler.InstancePaths", false); //$NON-NLS-1$
		// Both limits apply to path tracking, which is off by default through the InstancePaths
		// preference above.
		store.setDefault("com.adobe.flash.profiler.MaxGCPaths", 10); //$NON-NLS-1$
		store.setDefault("com.adobe.flash.profiler.MaxCount", 10000); //$NON-NLS-1$
	}
}
