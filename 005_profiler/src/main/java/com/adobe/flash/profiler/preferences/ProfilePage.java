package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for the profiling part of the profiler
 */
public class ProfilePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {    	

	/**
	 * Creates a new instance of the control
	 */
	public ProfilePage() {
	    // GRID layout. Both checkboxes store into the plugin's preference store.
	    super(FieldEditorPreferencePage.GRID);

		// Set the workspace for the preferences
		setPreferenceStore(ProfilerPlugin.getDefault().getPreferenceStore());
		
		// Set the page description
		setDescription(Messages.getString("preferences.ProfilePage.1")); //$NON-NLS-1$
	}
	
	/** 
	 * Creates the field editors
	 * 
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() { 
		// Create a composite to hold the checkboxes
		Composite parent = ViewFactory.createComposite(getFieldEditorParent(), 0, 0, null);
		
		// Create a label for padding
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$
		
		// Setup memory profiling checkbox
		addField(new BooleanFieldEditor("com.adobe.flash.profiler.MemoryProfiling", //$NON-NLS-1$
				Messages.getString("preferences.ProfilePage.2"),	 //$NON-NLS-1$
				parent));
		
		// Setup performance profiling
		addField(new BooleanFieldEditor("com.adobe.flash.profiler.PerformanceProfiling", //$NON-NLS-1$
				Messages.getString("preferences.ProfilePage.3"),	 //$NON-NLS-1$
				parent));
		
		// Binds the profiler help id to the page control.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.adobe.flexbuilder.help.ProfilerPreferencePage");     //$NON-NLS-1$
	}

	/**
	 * Nothing to do
	 */
	public void init(IWorkbench workbench) {
		// nothing to do
	}
}
