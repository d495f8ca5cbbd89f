package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page to manage inclusions
 */
public class InclusionFilterPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Field editor for managing a include list
	 */
	static class InclusionFieldEditor extends DefinitionFieldEditor {

		InclusionFieldEditor(String name,
				Composite parent) {
			super(name, Messages.getString("preferences.InclusionFilterPage.2"), parent); //$NON-NLS-1$
			
			// Up and Down are hidden only if the box has exactly the four standard buttons. Order
			// does not matter in this list.
			Composite buttons = getButtonBoxControl(parent);
			if (buttons != null) {
				Control[] children =  buttons.getChildren();
				if (children != null && children.length == 4) {
					// hide up and down buttons
					children[2].setVisible(false); 
					children[3].setVisible(false);
				}
			}
			
			// The list takes all spare vertical space on the page.
			List l = getListControl(parent);
			GridData data = (GridData) l.getLayoutData();
			data.grabExcessVerticalSpace = true;
		}

		/**
		 * Returns a new object to add to the list input
		 */
		protected String getNewInputObject() {
			// Blocks until the user closes the dialog. Cancel yields null, which ListEditor
			// ignores.
			InputDialog dlg = new InputDialog(getPage().getShell(),
					Messages.getString("preferences.InclusionFilterPage.3"), //$NON-NLS-1$
					Messages.getString("preferences.InclusionFilterPage.4"), "", null); //$NON-NLS-1$
			dlg.setBlockOnOpen(true);
			dlg.open();
			return dlg.getValue();
		}
	}
	
	
	/**
	 * Creates a new instance of the class
	 */
	public InclusionFilterPage() {
	    // GRID layout on the plugin's preference store.
	    super(FieldEditorPreferencePage.GRID);

		// Set the workspace for the preferences
		setPreferenceStore(ProfilerPlugin.getDefault().getPreferenceStore());		
		setDescription(Messages.getString("preferences.InclusionFilterPage.1")); //$NON-NLS-1$
	}
	
	/**
	 * Creates field editors
	 * 
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() { 
		// Padding labels surround the single inclusion list.
		Composite parent = ViewFactory.createComposite(getFieldEditorParent(), 0, 0, null);
		
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$		 
		// Saved as one comma-separated string under the Includes key. Entries must not contain
		// commas.
		addField(new InclusionFieldEditor("com.adobe.flash.profiler.Includes", parent)); //$NON-NLS-1$
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$
		
		// Binds the inclusions help id to the page control.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.adobe.flexbuilder.help.ProfilerInclusionsPreferencePage");		     //$NON-NLS-1$
	}

    /**
     * Nothing to do
     */
	public void init(IWorkbench workbench) {
		// nothing to do
	}
}
