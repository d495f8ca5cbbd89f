package com.adobe.flash.codemodel.authoring.project;

import com.adobe.flash.codemodel.authoring.filesystem.DirectoryWatcher;
import com.adobe.flash.codemodel.authoring.filesystem.FileListener;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Tracks which watched directories belong to each project, so that closing a project stops
 * watching only the directories recorded for it.
 */
public class FlashClassPathWatcher
{
    /**
     * A flag indicating if the DirectoryWatcher is currently running and watching directories.
     */    
    private boolean fRunning = false;

    /**
     * The listener for changes to the directories we're watching.
     */
    private FileListener fFileChangeListener;
	
    /**
     * The DirectoryWatcher which will let us know when new files appear on disk.
     */
    private DirectoryWatcher fDirectoryWatcher = new DirectoryWatcher();
    
	/**
	 * Each project maps to the list it was loaded with, not a copy, so later changes to that list
	 * are seen here and removeDirectoryWatchers clears the caller's list too.
	 */
	private Map<Project, List<String>> fProjectWatchers = new HashMap<Project, List<String>>();
    
	public FlashClassPathWatcher()
	{
		fFileChangeListener = new FileListener();
		fDirectoryWatcher.addListener(fFileChangeListener);
	}
	
    
    /**
     * Detach all listeners and stop the directory watcher.
     */
    public void shutdown()
    {
        fDirectoryWatcher.removeAllListeners();
        fDirectoryWatcher.stop();
    }
    
    /**
     * Watch the provided path
     * @param fileSpec
     */
    public void addDirectoryWatcher(IFileSpecification fileSpec, List<String> monitorList)
    {
        String dirPath = fileSpec.getPath();
        // The directory is watched before it is recorded, so a null monitorList still gets it
        // watched but leaves nothing to remove it by later.
        fDirectoryWatcher.addDirectory( dirPath, true );
        
        if (monitorList != null)
        {
        	monitorList.add(dirPath);
        }
    }
    
    /**
     * Start monitoring the classpath that has been provided
     */
    public void loadProject(Project project, List<String> watchList)
    {
    	// An empty list registers nothing and does not start the watcher.
    	if (watchList.size() == 0)
    		return;
    	
    	// A project that is already registered keeps its first list; a second call with a new list
    	// does not replace it.
    	if (!fProjectWatchers.containsKey(project))
    	{
    		fProjectWatchers.put(project, watchList);
    	}
    	
        // The watcher is started only once; fRunning is never reset, not even by shutdown.
        if (!fRunning)
        {
	        fDirectoryWatcher.start();
	        fRunning = true;
        }
    }

    public void closeProject(Project project)
    {
    	if (project == null)
    	{
    		return;
    	}
    	
    	if (fProjectWatchers.containsKey(project))
    	{
    		// The entry is removed before its directories are unwatched, so the project can later
    		// be loaded again with a fresh list.
    		List<String>watchList = fProjectWatchers.remove(project);
	    	if (watchList != null)
	    	{
	    		removeDirectoryWatchers(watchList);
	    	}
    	}
    }
    
    /**
     * Remove each directory watcher specified in the provided list
     * @param monitorList
     */
    public void removeDirectoryWatchers(List<String> monitorList)
    {
        // Stop watching directories that were added to the classpath
        // in the currently open project
        ListIterator<String> iter = monitorList.listIterator();
        while (iter.hasNext())
        {
            fDirectoryWatcher.removeDirectory(iter.next());
        }

        // Clearing the list lets the caller reuse it without its entries being removed a second
        // time.
        monitorList.clear();
    }
}
