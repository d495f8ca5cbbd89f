package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.util.Messages;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editor for the profiler port as a integer value
 */
class PortFieldEditor extends IntegerFieldEditor {

	/**
	 * Default constructor
	 */
	PortFieldEditor(String name, String label, Composite parent) {
		super(name, label, parent);
	}

	/**
	 * Called when the int value has changed. Checks for the validity of the new value
	 */	
	protected boolean checkState() {
		// The superclass rejects text that is not an integer in range.
		boolean valid = super.checkState();
		if (!valid) {
			// Reports the stock integer message, not a port message left from an earlier entry.
			setErrorMessage(JFaceResources.getString("IntegerFieldEditor.errorMessage")); //$NON-NLS-1$
			showErrorMessage();
			return false;
		}
		
		// Port 7935 is not accepted
		if (getIntValue() == 7935) {
			setErrorMessage(Messages.getString("PortFieldEditor.IllegalPort")); //$NON-NLS-1$
			showErrorMessage();
			valid = false;
		} else {
			// Restores the stock integer message so a later non-numeric entry is reported with it,
			// not the port message.
			setErrorMessage(JFaceResources.getString("IntegerFieldEditor.errorMessage")); //$NON-NLS-1$
			clearErrorMessage();
		}

		return valid;
	}
}
