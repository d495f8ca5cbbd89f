package com.adobe.flash.codecoverage.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for searching in codecoverage source.
 */
public class SearchDialog extends InputDialog{

	/**
	 * Instantiates a new search dialog with the specified details
	 * 
	 * @param parentShell the parent shell
	 * @param dialogTitle the dialog title
	 * @param dialogMessage the dialog message
	 * @param initialValue the initial value
	 * @param okLabel the ok button label
	 * @param cancelLabel the cancel button label
	 */
	
	public SearchDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue, String okLabel, String cancelLabel) {
		// The validator turns empty input into an error, which keeps OK disabled until text is
		// entered.
		super(parentShell, dialogTitle, dialogMessage, initialValue, new TextValidator());
		
		// Builds the dialog right away, so the buttons exist and can be relabelled before open()
		// is called.
		initializeAdapter(okLabel, cancelLabel);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Control control  = super.createDialogArea(parent);
		
		return control;
	}
	
	/**
	 * Creates the dialog and sets the button labels.
	 *
	 * @param okLabel the ok button label
	 * @param cancelLabel the cancel button label
	 */
	private void initializeAdapter(String okLabel, String cancelLabel) {
		// Buttons exist only after create(); calling getOkButton() before it returns null.
		create();
		getOkButton().setText(okLabel);
		getButton(IDialogConstants.CANCEL_ID).setText(cancelLabel);
	}
}
