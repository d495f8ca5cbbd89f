package com.adobe.flash.profiler.preferences;

import java.io.File;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * File field editor for Mac OS X, where an application is an ".app" bundle: a directory that the
 * file dialog shows as a file. Such a directory is accepted as well as a plain file.
 */
class MacFileFieldEditor extends FileFieldEditor
{
	MacFileFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	@Override
	protected boolean checkState() {
		String path = getTextControl().getText().trim();
		// A ".app" bundle is a directory, which the file check of FileFieldEditor turns down. So
		// it is accepted before that check.
		if (path.endsWith(".app") && new File(path).isDirectory()) { //$NON-NLS-1$
			// Clears an error left by an earlier text.
			clearErrorMessage();
			return true;
		}
		return super.checkState();
	}
}
