package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for the view settings
 */
public class ViewPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {    	

	/**
	 * The editors and the path editor's parent are kept as fields so propertyChange and initialize
	 * can toggle enablement later.
	 */
	private PathsFieldEditor fGCPathsEditor;
	private Composite fGCEditorParent;
	private BooleanFieldEditor fGCShowAllInstancesEditor;

	/**
	 * Creates a new instance of the page
	 */
	public ViewPreferencePage() {
	    super(FieldEditorPreferencePage.GRID);

		// Set the workspace for the preferences
		setPreferenceStore(ProfilerPlugin.getDefault().getPreferenceStore());
		
		// Set the page description
		setDescription(Messages.getString("preferences.ViewPreferencePage.1")); //$NON-NLS-1$
	}
	
	/**
	 * Create field editors 
	 * 
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() { 
		// Create a composite to hold the field editors
		
		Composite parent = ViewFactory.createComposite(getFieldEditorParent(), 0, 0, null);
		
		// Create a label for padding
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$		 
		
		// Setup "use all instances paths in GC" 
		fGCShowAllInstancesEditor = new BooleanFieldEditor("com.adobe.flash.profiler.InstancePaths", //$NON-NLS-1$
				Messages.getString("preferences.ViewPreferencePage.2"),	 //$NON-NLS-1$
				parent);
		// The checkbox must be registered before the paths editor's state is derived from it.
		addField(fGCShowAllInstancesEditor);
		
		// label for the editor
		ViewFactory.createLabel(parent, null, ""); //$NON-NLS-1$
		// Composite to hold the label for the entry field
		fGCEditorParent = ViewFactory.createComposite(parent, 0, 0, false, true, null);    
		// Setup max # paths to show in GC root window
		fGCPathsEditor = new PathsFieldEditor(
				"com.adobe.flash.profiler.MaxGCPaths", //$NON-NLS-1$
				Messages.getString("preferences.ViewPreferencePage.3"), fGCEditorParent); //$NON-NLS-1$
		addField(fGCPathsEditor);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.adobe.flexbuilder.help.ProfilerViewPreferencePage");     //$NON-NLS-1$
	}
	
	/**
	 * Initializes the controls
	 */
	protected void initialize() {
		// super.initialize loads the stored values first, so the enablement below follows the
		// saved checkbox state.
		super.initialize();
		
		enableMaxPathControl();
	}
	
	/**
	 * Enables the "#paths" editor based on the state of "all instances" 
	 */
	private void enableMaxPathControl() {
		// When all instance paths are shown, the maximum path count does not apply, so its editor
		// is disabled.
		if (fGCShowAllInstancesEditor.getBooleanValue()) {
			fGCPathsEditor.setEnabled(false, fGCEditorParent);
		} else {
			fGCPathsEditor.setEnabled(true, fGCEditorParent);
		}	
	}
	
	/**
	 * Handles property changes
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// The page listens to every field editor. Only events from the checkbox change the path
		// editor's enablement.
		if (event.getSource().equals(fGCShowAllInstancesEditor)) {
			enableMaxPathControl();
		}
		// The superclass call still runs for every event, keeping the page's validity state
		// current.
		super.propertyChange(event);
	}

	
	/**
     * Nothing to do
	 */
	public void init(IWorkbench workbench) {
		// nothing to do
	}
}
