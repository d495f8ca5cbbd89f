package com.adobe.flash.profiler.ui;

import com.adobe.flexbuilder.ui.perspectives.ZornPerspectiveUtility;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * Perspective for profiling
 * 
 */
public class PerspectiveFactory implements IPerspectiveFactory
{
	public static final String ID_PROFILE_PERSPECTIVE = "com.adobe.flash.profiler.ui.ProfilingPerspective"; //$NON-NLS-1$ 
	public static final String ID_DEBUG_PERSPECTIVE = "com.adobe.flexbuilder.debug.ui.perspectives.debug"; //$NON-NLS-1$ 
	public static final String ID_DEVELOPMENT_PERSPECTIVE = "com.adobe.flexbuilder.editors.mxml.ui.perspectives.development"; //$NON-NLS-1$ 
	
	public static final String ID_MONITOR = "com.adobe.flash.profiler.ui.Monitor"; //$NON-NLS-1$ 
	public static final String ID_OFFLINEMONITOR = "com.adobe.flash.profiler.ui.OfflineMonitor"; //$NON-NLS-1$ 
	public static final String ID_SUMMARY = "com.adobe.flash.profiler.ui.PerformanceProfile"; //$NON-NLS-1$ 
	public static final String ID_METHSTATS = "com.adobe.flash.profiler.ui.MethodStats"; //$NON-NLS-1$ 
	public static final String ID_OBJECTSTATS = "com.adobe.flash.profiler.ui.ObjectStats"; //$NON-NLS-1$ 
	public static final String ID_LIVEOBJ = "com.adobe.flash.profiler.ui.LiveObjects"; //$NON-NLS-1$ 
	public static final String ID_MEMSNAPSHOT = "com.adobe.flash.profiler.ui.MemorySnapshot"; //$NON-NLS-1$ 
	public static final String ID_MEMLEAKS = "com.adobe.flash.profiler.ui.LoiteringObjects"; //$NON-NLS-1$ 
	public static final String ID_OBJECTREF = "com.adobe.flash.profiler.ui.ObjectReferences"; //$NON-NLS-1$ 
	public static final String ID_ALLOCATIONTRACE = "com.adobe.flash.profiler.ui.AllocationTrace"; //$NON-NLS-1$
	/**
	 * Action set ids are not view ids; this one is only passed to addActionSet.
	 */
	public static final String ID_PROFILEACTIONSET = "com.adobe.flash.profiler.ui.ProfileActionSet";
	public static final String ID_MEMUSAGE = "com.adobe.flash.profiler.ext.ui.MemoryUsageGraph";
	
    /**
     * Folder creation order matters because later folders are positioned relative to earlier ids.
     */
    public void createInitialLayout(IPageLayout layout) 
    {    	

    	// The profiler layout will have the following components
    	// 1) Monitor view at the top left, above the editor area
    	// 2) Memory usage graph aligned to the top right which has as many stacks as the accumulated memory usage views
    	// 3) Stack of views below the editor area
    	final float topRightRatio = .5f;
    	final float mainRatio = .25f;
    	final float bottomRatio = .6f;
    	
    	String monitorTopLeftDbId = "ProfileTopLeft"; //$NON-NLS-1$
    	// The top strip takes a quarter of the space above the editor area; the bottom folder
    	// later takes 0.6 of what lies below it.
    	IFolderLayout monitorTopLeftFolder = layout.createFolder(monitorTopLeftDbId, IPageLayout.TOP, mainRatio, IPageLayout.ID_EDITOR_AREA);
    	
    	String memoryUsageTopRightDbId = "ProfileTopRight"; //$NON-NLS-1$
    	// This folder is placed relative to the monitor folder, not the editor area, so it must be
    	// created after the top left folder exists; a ratio of 0.5 splits that top strip in half.
    	IFolderLayout memoryUsageTopRightFolder = layout.createFolder(memoryUsageTopRightDbId, IPageLayout.RIGHT, topRightRatio, monitorTopLeftDbId);
    	
    	monitorTopLeftFolder.addView(ID_MONITOR);
    	monitorTopLeftFolder.addView(ID_OFFLINEMONITOR);
    	
    	// The ":*" suffix makes this placeholder match every instance of the memory usage view,
    	// whatever its secondary id, so each opened graph stacks in the top right folder.
    	final String idForMemUsage = ID_MEMUSAGE + ":*"; //$NON-NLS-1$
    	memoryUsageTopRightFolder.addPlaceholder(idForMemUsage);
    	
    	// Stack of views below the editor area
    	String bottomDbId =  "ProfileBottom"; //$NON-NLS-1$
    	// Created against the editor area after the top folders, so the top strip spans the full
    	// width and this stack sits beneath the editor.
    	IFolderLayout bottomFolder = layout.createFolder(bottomDbId, IPageLayout.BOTTOM, bottomRatio, IPageLayout.ID_EDITOR_AREA);
    	
    	// Each profiling view can be opened several times with different secondary ids; the
    	// wildcard suffix keeps all those instances in the bottom folder instead of letting them
    	// float elsewhere.
    	String vStr = ":*"; //$NON-NLS-1$
        bottomFolder.addPlaceholder(ID_LIVEOBJ + vStr);
        bottomFolder.addPlaceholder(ID_SUMMARY + vStr);
        bottomFolder.addPlaceholder(ID_METHSTATS + vStr);
        bottomFolder.addPlaceholder(ID_OBJECTSTATS + vStr);
        bottomFolder.addPlaceholder(ID_MEMSNAPSHOT + vStr);
        bottomFolder.addPlaceholder(ID_MEMLEAKS + vStr);
        bottomFolder.addPlaceholder(ID_OBJECTREF + vStr);
        bottomFolder.addPlaceholder(ID_ALLOCATIONTRACE + vStr);
        
        // Add show view shortcut
        layout.addShowViewShortcut(ID_MONITOR);
        layout.addShowViewShortcut(ID_OFFLINEMONITOR);
        layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);  
        
        // The editor area stays in the layout as the anchor for the folders but is hidden, so the
        // monitor and bottom folders fill the window.
        layout.setEditorAreaVisible(false);
        
        // Add perspective shortcuts
        layout.addPerspectiveShortcut(ID_DEVELOPMENT_PERSPECTIVE);
        layout.addPerspectiveShortcut(ID_DEBUG_PERSPECTIVE);
        layout.addPerspectiveShortcut(ID_PROFILE_PERSPECTIVE);

        layout.addActionSet(ID_PROFILEACTIONSET);

        // Add zorn layout
        ZornPerspectiveUtility.addZornLayout( layout );
    }
}
