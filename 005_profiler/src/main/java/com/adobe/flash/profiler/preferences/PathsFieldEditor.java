package com.adobe.flash.profiler.preferences;

import com.adobe.flash.profiler.util.Messages;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Composite;

/**
 * Field editor for the # of garbage collection path as a integer value
 */
class PathsFieldEditor extends IntegerFieldEditor {

	/**
	 * Creates and initializes a new instance of the class
	 */
	PathsFieldEditor(String name, String label, Composite parent) {
		super(name, label, parent);
	}

	/**
	 * Called when the int value has changed. Checks for the validity of the new value
	 */
	protected boolean checkState() {
		// The superclass checks that the text is an integer within the editor's range.
		boolean valid = super.checkState();
		if (!valid) {
			return false;
		}

		// The path count must be at least 1. Zero and negative values are rejected with a specific
		// message.
		if (getIntValue() <= 0) {
			setErrorMessage(Messages.getString("PathsFieldEditor.IllegalPaths")); //$NON-NLS-1$
			showErrorMessage();
			valid = false;
		} else {
			// Restores the stock integer message so later parse failures from the superclass
			// report with it.
			setErrorMessage(JFaceResources.getString("IntegerFieldEditor.errorMessage")); //$NON-NLS-1$
			clearErrorMessage();
		}

		return valid;
	}
}
