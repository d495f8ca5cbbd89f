/*
 * At workbench startup, locates the temp directory through a probe file, then deletes every entry
 * there named with the profiling prefix, silently ignoring any failure.
 */
package com.adobe.flash.profiler.ui;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.ui.IStartup;

/**
 * Class used to remove remaining temporary files from previous sessions.
 */
public class ProfilerStartup implements IStartup
{
    public void earlyStartup()
    {
	File[] list = (File[]) null;

	try
	{
	    // The probe file carries the same prefix, so the loop below deletes it too.
	    File tempDir = File.createTempFile("flex-profiling-", "").getParentFile();
	    list = tempDir.listFiles(new FilenameFilter()
	    {
		public boolean accept(File dir, String name)
		{
		    return name.startsWith("flex-profiling-");
		}
	    });
	}
	catch (Throwable t)
	{
	    // do nothing
	}

	// A failed lookup leaves list null, giving zero iterations.
	int len = list == null ? 0 : list.length;
	for (int i = 0; i < len; i++)
	{
	    try
	    {
	        // The result is not checked, and entries that cannot be deleted are left in place.
	        list[i].delete();
	    }
	    catch (Throwable t)
	    {
	    }
	}
    }
}
