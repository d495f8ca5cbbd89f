package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for the connection part of the profiler
 */
public class ConnectionPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {    	

	/**
	 * GRID layout. Editors on this page load and store their values in the plugin's preference
	 * store.
	 */
	public ConnectionPage() {
	    super(FieldEditorPreferencePage.GRID);

		// Set the workspace for the preferences
		setPreferenceStore(ProfilerPlugin.getDefault().getPreferenceStore());
		
		// Set the page description
		setDescription(Messages.getString("preferences.ConnectionPage.1")); //$NON-NLS-1$
	}
	
	/**
	 * A padding label goes first, then the port editor in its own composite.
	 */
	public void createFieldEditors() { 
		// Create a composite to hold the port editor
		Composite parent = ViewFactory.createComposite(getFieldEditorParent(), 5, 0, null);
		// Create a label for padding
		ViewFactory.createLabel(parent, null, "");		 //$NON-NLS-1$

		// Setup port editor
		Composite playerNorthComposite = ViewFactory.createComposite(parent, 0, 0, false, true, null);	
		// Port values are checked by PortFieldEditor, which rejects 7935.
		addField(new PortFieldEditor("com.adobe.flash.profiler.PortNumber", //$NON-NLS-1$
				Messages.getString("preferences.ConnectionPage.2"), playerNorthComposite)); //$NON-NLS-1$
		// Binds the context help id to the page control.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.adobe.flexbuilder.help.ProfilerConnectionsPreferencePage");		     //$NON-NLS-1$
	}

    /**
     * Nothing to do
     */
	public void init(IWorkbench workbench) {
		// nothing to do
	}
}
