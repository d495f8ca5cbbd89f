package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.util.DefinitionFilter;
import com.adobe.flash.profiler.util.DefinitionFilterDialog;
import com.adobe.flash.profiler.util.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;

/**
 * Base class for the Profiler views supporting the use of definition filters
 * to indicate which definitions of interest or which are to be skipped.
 */
abstract class FilteredViewPart extends ViewPartBase {

    /** The session being monitored. */
    protected Info info;
    
    /** Whether or not to display percentages in the view. */
    protected boolean showPercentage = true;
    
    /** Definitions to include. */
    protected String[] includeFilters;
    
    /** Definitions to exclude. */
    protected String[] excludeFilters;
    
    /** Whether to exclude built-ins. */
    protected boolean excludeBuiltins;
    
    /** The filter used to exclude undesired definitions. */
    protected DefinitionFilter filter;
    
    /** The max number of elements to display. */
    protected int maxCount;

    /** Maximum number of GC Paths to search for. */
    protected int maxGCPaths;
    
    /** Whether to search GC Paths to all instances or only one. */
    protected boolean allInstancePaths;

    /** Icons of the class and package columns. */
    static Image classImage, packageImage;

    /**
     * Applies the column widths saved for this view, host and application to the table.
     */
    abstract void applyTablePreferences();
    
    /**
     * Binds the view to a session and loads its per-view, per-host, per-application settings. Must
     * run before doFilter or getPreferenceKeyInfo, since both dereference info.
     */
    void setSessionInfo(Info info) {
        this.info = info;
        
        // Pick up the current preferences, filling in defaults.
        loadPreferences();
        
        // Prepare the current set of include/exclude filters.
        includeFilters = getInclusionFilters();
        excludeFilters = getExclusionFilters();
        excludeBuiltins = getBuiltinFilter();
        // The filter is built from the arrays just read, so it must come after them. It is rebuilt
        // whenever either array changes.
        filter = new DefinitionFilter(includeFilters, excludeFilters);
        
        maxCount = getMaxCount();
        maxGCPaths = getMaxGCPaths();
        allInstancePaths = getAllInstancePaths();
    }
    
    /**
     * Called when the user selects the action to edit filters.
     */
    void doFilter(IAction action)
    {
        // Edit the current set of filters.
        final DefinitionFilterDialog d 
            = new DefinitionFilterDialog(getSite().getShell());
        // The dialog is seeded with the current field values, so cancelling leaves the view's
        // settings untouched.
        d.setProposals(info.getDefinitionProposals());
        d.setInclusionFilters(includeFilters);
        d.setExclusionFilters(excludeFilters);
        d.setMaxCount(maxCount);
        d.setMaxGCPaths(maxGCPaths);
        d.setAllInstancePaths(allInstancePaths);
        d.setBuiltinFilter(excludeBuiltins);
        // The listener restores defaults in the open dialog without touching the view's fields.
        // maxCount has no default here and keeps whatever the dialog shows.
        SelectionListener listener = new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {};
            public void widgetSelected(SelectionEvent e) {
                d.updateMaxGCPaths(getDefaultMaxGCPaths());
                d.updateAllInstancePaths(getDefaultAllInstancePaths());
                d.updateInclusionFilters(getDefaultInclusionFilters());
                d.updateExclusionFilters(getDefaultExclusionFilters());
                d.updateBuiltinFilter(getDefaultBuiltinFilter());
            }
        };
        d.setSelectionListener(listener); 
        
        d.setBlockOnOpen(true);
        if (d.open() == Window.OK) {
            // Pick up the user's changes to the filter.
            setInclusionFilters(includeFilters = d.getInclusionFilters());
            setExclusionFilters(excludeFilters = d.getExclusionFilters());
            filter = new DefinitionFilter(includeFilters, excludeFilters);
            setBuiltinFilter(excludeBuiltins = d.getBuiltinFilter());
            setMaxCount(maxCount = d.getMaxCount());
            setMaxGCPaths(maxGCPaths = d.getMaxGCPaths());
            setAllInstancePaths(allInstancePaths = d.getAllInstancePaths());
            // The preferences are written only after every field has been stored. updateView runs
            // last, so it sees the new filter and limits.
            savePreferences();
            updateView();
        }    
    }
    
    /**
     * Called when the user selects whether or not to show percentages.
     */
    void doShowPercentage(IAction action)
    {
        // This only flips the in-memory flag, which is not saved to preferences, so every new view
        // starts with percentages shown.
        showPercentage = !showPercentage;
        action.setToolTipText
            (showPercentage 
             ? Messages.getString("ui.FilteredViewPart.1") //$NON-NLS-1$
             : Messages.getString("ui.FilteredViewPart.2")); //$NON-NLS-1$
        updateView();
    }
    
    /**
     * Updates the view after the user has changed some configuration option.
     */
    protected abstract void updateView();
    
    /**
     * The keys are built once and cached, so later changes to host or application do not reach
     * them. info must be set before the first call.
     */
    protected KeyInfo[] getPreferenceKeyInfo() {
        if (keys == null) {
            keys = new KeyInfo[5];
            String subKey = new StringBuilder()
                .append(getClass().getName()).append(",") //$NON-NLS-1$
                .append(info.getHostName()).append(",") //$NON-NLS-1$
                .append(info.getApplication()).toString();
            
            // Each key is a base name followed by this view's class, host and application, joined
            // by commas. The same layout is built by hand in the getters and setters below.
            keys[0] 
                = new KeyInfo(
                        new StringBuilder()
                            .append("com.adobe.flash.profiler.Includes") //$NON-NLS-1$
                            .append(",").append(subKey).toString(), //$NON-NLS-1$
                            null, String.class);
            
            keys[1] 
                = new KeyInfo(new StringBuilder()
                        .append("com.adobe.flash.profiler.Excludes") //$NON-NLS-1$
                        .append(",").append(subKey).toString(), //$NON-NLS-1$
                        null, String.class);
            
            keys[2] 
                = new KeyInfo(new StringBuilder()
                        .append("com.adobe.flash.profiler.Builtins") //$NON-NLS-1$
                        .append(",").append(subKey).toString(), //$NON-NLS-1$
                        null, Boolean.class);
            
            keys[3] 
                = new KeyInfo(new StringBuilder()
                        .append("com.adobe.flash.profiler.MaxGCPaths") //$NON-NLS-1$
                        .append(",").append(subKey).toString(), //$NON-NLS-1$
                        null, Integer.class);
            
            keys[4] 
                = new KeyInfo(new StringBuilder()
                    .append("com.adobe.flash.profiler.InstancePaths") //$NON-NLS-1$
                    .append(",").append(subKey).toString(), //$NON-NLS-1$
                    null, Boolean.class);
        }
        return keys;
    }

    /**
     * Falls back to the global Includes value, then to an empty array, if there is no
     * per-application entry.
     */
    private String[] getInclusionFilters() {
        return getFilters("com.adobe.flash.profiler.Includes"); //$NON-NLS-1$
    }
    
    private String[] getExclusionFilters() {
        return getFilters("com.adobe.flash.profiler.Excludes"); //$NON-NLS-1$
    }
    
    /**
     * The per-application value is stored as the string "true" or "false", so it is compared as
     * text. The global key is read as a boolean. If neither is set, built-ins are not excluded.
     */
    private boolean getBuiltinFilter() {
        String key
            = new StringBuilder()
                .append("com.adobe.flash.profiler.Builtins") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        if (preferences.contains(key)) {
            return "true".equals(preferences.getString(key)); //$NON-NLS-1$
        } else if (preferences.contains("com.adobe.flash.profiler.Builtins")) { //$NON-NLS-1$
            return preferences.getBoolean("com.adobe.flash.profiler.Builtins"); //$NON-NLS-1$
        } else {
            return false;
        }
    }
     
    /**
     * Lookup order is the view-, host- and application-specific key, then the bare global name,
     * then an empty array. An empty array means no definitions are filtered.
     */
    private String[] getFilters(String name) {

        String key
            = new StringBuilder()
                .append(name)
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        
        String[] filters;
        if (preferences.contains(key)) {

            // First use the app- and view-specific filters.
            filters = DefinitionFilterDialog.parseString
                (preferences.getString(key));
        
        } else if (preferences.contains(name)) {
       
            // Otherwise, try the global filters.
            filters = DefinitionFilterDialog.parseString
                (preferences.getString(name));
            
        } else {
            
            // If neither are available, don't filter anything.
            filters = new String[0];
        }
    
        return filters;
    }
    
    
    private void setInclusionFilters(String[] filters) {
        setFilters("com.adobe.flash.profiler.Includes", filters); //$NON-NLS-1$
    }

    private void setExclusionFilters(String[] filters) {
        setFilters("com.adobe.flash.profiler.Excludes", filters); //$NON-NLS-1$
    }
   
    private void setBuiltinFilter(boolean b) {
        String key
            = new StringBuilder()
                .append("com.adobe.flash.profiler.Builtins") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        preferences.setValue(key, b ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Writes only the per-application key, never the global one, so other applications and views
     * keep their own filters.
     */
    private void setFilters(String name, String[] filters) {
        
        // Save these settings for this particular application using this 
        // particular monitoring view.
        String key
            = new StringBuilder()
                .append(name) 
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        preferences.setValue(key, DefinitionFilterDialog.createList(filters));
    }
    
    /**
     * This reads the current global value. The other default getters read the plugin store's
     * default values instead, so a changed global Includes value is what Restore Defaults brings
     * back.
     */
    private String[] getDefaultInclusionFilters() {
        return DefinitionFilterDialog.parseString
            (preferences.getString("com.adobe.flash.profiler.Includes")); //$NON-NLS-1$
    }

    /**
     * store.getDefaultString returns the default value, not the user's current global setting.
     */
    private String[] getDefaultExclusionFilters() {
        IPreferenceStore store = ProfilerPlugin.getDefault().getPreferenceStore();
        return DefinitionFilterDialog.parseString
            (store.getDefaultString("com.adobe.flash.profiler.Excludes")); //$NON-NLS-1$
    }
    
    private boolean getDefaultBuiltinFilter() {
        IPreferenceStore store = ProfilerPlugin.getDefault().getPreferenceStore();
        return store.getDefaultBoolean("com.adobe.flash.profiler.Builtins"); //$NON-NLS-1$
    }
    
    private int getDefaultMaxGCPaths() {
        IPreferenceStore store = ProfilerPlugin.getDefault().getPreferenceStore();
        return store.getDefaultInt("com.adobe.flash.profiler.MaxGCPaths"); //$NON-NLS-1$
    }
    
    private boolean getDefaultAllInstancePaths() {
        IPreferenceStore store = ProfilerPlugin.getDefault().getPreferenceStore();
        return store.getDefaultBoolean("com.adobe.flash.profiler.InstancePaths"); //$NON-NLS-1$
    }
    
    private void setMaxCount(int count) {
        String key 
            = new StringBuilder()
                .append("com.adobe.flash.profiler.MaxCount") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        preferences.setValue(key, count);
    }
    
    /**
     * With no saved value, up to 10000 elements are shown. No global fallback is consulted.
     */
    private int getMaxCount() {
        String key 
            = new StringBuilder()
                .append("com.adobe.flash.profiler.MaxCount") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        return 
            preferences.contains(key) 
            ? preferences.getInt(key)
            : 10000;
    }
    
    private void setMaxGCPaths(int count) {
        String key 
            = new StringBuilder()
                .append("com.adobe.flash.profiler.MaxGCPaths") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        preferences.setValue(key, count);
    }
    
    private void setAllInstancePaths(boolean allIns) {
        String key 
            = new StringBuilder()
                .append("com.adobe.flash.profiler.InstancePaths") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        preferences.setValue(key, allIns ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * With no saved value, the limit is 10 paths. The global MaxGCPaths key is not consulted.
     */
    private int getMaxGCPaths() {
        String key 
            = new StringBuilder()
                .append("com.adobe.flash.profiler.MaxGCPaths") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        return 
            preferences.contains(key) 
            ? preferences.getInt(key)
            : 10;
    }
    
    /**
     * This follows the same text-then-global-boolean order as getBuiltinFilter, but the final
     * default is true: paths go to all instances.
     */
    private boolean getAllInstancePaths() {
        String key 
            = new StringBuilder()
                .append("com.adobe.flash.profiler.InstancePaths") //$NON-NLS-1$
                .append(",").append(getClass().getName()) //$NON-NLS-1$
                .append(",").append(info.getHostName()) //$NON-NLS-1$
                .append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
        
        if (preferences.contains(key)) {
            return "true".equals(preferences.getString(key)); //$NON-NLS-1$
        } else if (preferences.contains("com.adobe.flash.profiler.InstancePaths")) { //$NON-NLS-1$
            return preferences.getBoolean("com.adobe.flash.profiler.InstancePaths"); //$NON-NLS-1$
        } else {
            return true;
        }
    }
}
