/*
 * Preference and setting keys for the profiler, each a constant string under one common prefix.
 * AllocationTrace joins the filter, builtin, path-count and instance-path keys with the view
 * class, host and application to form per-view keys.
 */
package com.adobe.flash.profiler.ui;

public interface Constants
{
	String PORT_NUMBER = "com.adobe.flash.profiler.PortNumber";
	String ENABLE_PERFORMANCE_PROFILING = "com.adobe.flash.profiler.PerformanceProfiling";
	String ENABLE_MEMORY_PROFILING = "com.adobe.flash.profiler.MemoryProfiling";
	String EXCLUDES_FILTER = "com.adobe.flash.profiler.Excludes";
	String INCLUDES_FILTER = "com.adobe.flash.profiler.Includes";
	String BUILTIN_FILTER = "com.adobe.flash.profiler.Builtins";
	String ALL_INSTANCE_PATHS = "com.adobe.flash.profiler.InstancePaths";
	String MAX_COUNT = "com.adobe.flash.profiler.MaxCount";
	String MAX_GC_PATHS = "com.adobe.flash.profiler.MaxGCPaths";
	String LAUNCH_URL = "com.adobe.flash.profiler.LaunchURL";
	String PLAYER = "com.adobe.flash.profiler.Player";
	String BROWSER = "com.adobe.flash.profiler.Browser";
	String TABBED_BROWSING_WARNING = "com.adobe.flash.profiler.preference.warning.TabbedBrowsing";
}
