/*
 * An input dialog whose entry is checked by ApplicationValidator and whose text field gets a
 * CustomTraverseListener tied to the OK and Cancel buttons. The constructor calls create() at
 * once, which runs createDialogArea to attach the listener, then hands the buttons to it.
 */
package com.adobe.flash.profiler.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ApplicationInputDialog extends InputDialog
{
	private CustomTraverseListener traverseListener = new CustomTraverseListener();
	
	public ApplicationInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue)
	{
		super(parentShell, dialogTitle, dialogMessage, initialValue, new ApplicationValidator());
		// The field initializer has already built traverseListener, so it exists when create()
		// calls createDialogArea.
		initializeAdapter();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Control c = super.createDialogArea(parent);
		Text text = getText();
		traverseListener.setText(text);
		text.addTraverseListener(traverseListener);
		return c;
	}

	private void initializeAdapter()
	{
		create(); // ensure that the buttons have been created
		traverseListener.setOkay(getOkButton());
		traverseListener.setCancel(getButton(IDialogConstants.CANCEL_ID));
	}
}
