package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page to set user definable values
 */
public class PlayerPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {    
	
	/**
	 * Creates a new instance of the class
	 */
	public PlayerPage() {
	    // GRID layout. Values go to the plugin's preference store.
	    super(FieldEditorPreferencePage.GRID);

		// Set the workspace for the preferences
		setPreferenceStore(ProfilerPlugin.getDefault().getPreferenceStore());
		
		// Set the page description
		setDescription(Messages.getString("preferences.PlayerPage.1")); //$NON-NLS-1$
	}
	
	/**
	 * Creates field editors
	 * 
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		// Create a composite to hold labels and the file fields
		Composite parent = ViewFactory.createComposite(getFieldEditorParent(), 5, 0, null);
		// Create a label for padding
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$

		// Setup player editor
		ViewFactory.createLabel(parent, null, Messages.getString("preferences.PlayerPage.2")); //$NON-NLS-1$
		
		// Exact match on the os.name value. Any other value, including other Mac spellings, gets
		// the generic file editor.
		if (System.getProperty("os.name").equals("Mac OS X")) { //$NON-NLS-1$ //$NON-NLS-2$
			// On Mac, the application bundle is selected
			MacFileFieldEditor macPlayer = new MacFileFieldEditor("com.adobe.flash.profiler.Player", //$NON-NLS-1$
				"", ViewFactory.createComposite(parent, 0, 0, false, true, null)); //$NON-NLS-1$
			// On Mac the choice is limited to .app bundles.
			macPlayer.setFileExtensions(new String[] {".app"}); //$NON-NLS-1$
			addField(macPlayer);
		} else {
			// true makes the editor require an absolute path.
			addField(new FileFieldEditor("com.adobe.flash.profiler.Player", //$NON-NLS-1$
				"", true, ViewFactory.createComposite(parent, 0, 0, false, true, null))); //$NON-NLS-1$
		}
		
		// Setup browser editor
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$
		ViewFactory.createLabel(parent, null, Messages.getString("preferences.PlayerPage.3")); //$NON-NLS-1$
		
		// Same platform test as for the player. Both editors use the same preference keys on every
		// platform.
		if (System.getProperty("os.name").equals("Mac OS X")) { //$NON-NLS-1$ //$NON-NLS-2$
			// On Mac, the application bundle is selected
			MacFileFieldEditor macBrowser = new MacFileFieldEditor("com.adobe.flash.profiler.Browser", //$NON-NLS-1$
				"", ViewFactory.createComposite(parent, 0, 0, false, true, null)); //$NON-NLS-1$
			macBrowser.setFileExtensions(new String[] {".app"}); //$NON-NLS-1$
			addField(macBrowser);
		} else {
			// Only the non-Mac browser editor relabels its button. The player editor keeps the
			// default text.
			FileFieldEditor buttonFileEditor = new FileFieldEditor("com.adobe.flash.profiler.Browser", "", true, //$NON-NLS-1$ //$NON-NLS-2$
					ViewFactory.createComposite(parent, 0, 0, false, true, null)) {
				// The text is set before the superclass creates the button, so the button is
				// created with this label.
				protected void doFillIntoGrid(Composite parent, int numColumns) {
					setChangeButtonText(Messages.getString("preferences.Browse")); //$NON-NLS-1$
					super.doFillIntoGrid(parent, numColumns);
				}
			};
			
			addField(buttonFileEditor);
		}
		// Binds the player page help id to the page control.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.adobe.flexbuilder.help.ProfilerPlayerPreferencePage");		     //$NON-NLS-1$
	}

	/**
	 * Nothing to do
	 */
	public void init(IWorkbench workbench) {
		// nothing to do
	}
}
