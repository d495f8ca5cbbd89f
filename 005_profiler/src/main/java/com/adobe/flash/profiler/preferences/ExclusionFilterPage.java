package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page to manage the exclusions
 */
public class ExclusionFilterPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Field editor for managing the excludes list
	 */
	static class ExclusionFieldEditor extends DefinitionFieldEditor {

		ExclusionFieldEditor(String name,
				Composite parent) {
			super(name, Messages.getString("preferences.ExclusionFilterPage.3"), parent); //$NON-NLS-1$
			
			// The standard ListEditor box holds Add, Remove, Up and Down. Up and Down are hidden
			// only when exactly four children are found, so a different box is left untouched.
			Composite buttons = getButtonBoxControl(parent);
			if (buttons != null) {
				Control[] children =  buttons.getChildren();
				if (children != null && children.length == 4) {
					// hide up and down buttons
					children[2].setVisible(false); 
					children[3].setVisible(false);
				}
			}
			
			// Letting the list grab spare height makes it fill the page instead of keeping its
			// minimum size.
			List l = getListControl(parent);
			GridData data = (GridData) l.getLayoutData();
			data.grabExcessVerticalSpace = true;			
		}


		/**
		 * Returns a new object to add to the list input
		 */
		protected String getNewInputObject() {
			// The dialog blocks until closed. getValue is null on Cancel, and ListEditor adds
			// nothing for a null input.
			InputDialog dlg = new InputDialog(getPage().getShell(),
					Messages.getString("preferences.ExclusionFilterPage.4"), //$NON-NLS-1$
					Messages.getString("preferences.ExclusionFilterPage.5"), "", null); //$NON-NLS-1$
			dlg.setBlockOnOpen(true);
			dlg.open();
			return dlg.getValue();
		}
	}
	
	
	/**
	 * Creates a new instance of the class
	 */
	public ExclusionFilterPage() {
	    // GRID layout. Values go to the plugin's preference store.
	    super(FieldEditorPreferencePage.GRID);

		// Set the workspace for the preferences
		setPreferenceStore(ProfilerPlugin.getDefault().getPreferenceStore());

		setDescription(Messages.getString("preferences.ExclusionFilterPage.1")); //$NON-NLS-1$
	}
	
	/**
	 * Creates the field editors
	 * 
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() { 
		// One composite holds the checkbox and the exclusion list, separated by padding labels.
		Composite parent = ViewFactory.createComposite(getFieldEditorParent(), 0, 0, null);
		
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$		 
		// Boolean switch stored under the Builtins key, shown above the user-defined exclusion
		// list.
		addField(new BooleanFieldEditor(
				"com.adobe.flash.profiler.Builtins", //$NON-NLS-1$
				Messages.getString("preferences.ExclusionFilterPage.2"),	 //$NON-NLS-1$
				parent));
		
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$		 
		// The exclusion list is saved as one comma-separated string built by createList.
		addField(new ExclusionFieldEditor("com.adobe.flash.profiler.Excludes", parent)); //$NON-NLS-1$
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$
		// Binds the exclusions help id to the page control.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.adobe.flexbuilder.help.ProfilerExclusionsPreferencePage");		     //$NON-NLS-1$
	}

	/**
	 * Nothing to do
	 */
	public void init(IWorkbench workbench) {
		// nothing to do
	}
}
