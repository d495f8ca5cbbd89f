package com.adobe.flash.codecoverage.util;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * The TextValidator class checks for the validity of the text in the search box
 */
class TextValidator implements IInputValidator {
	/**
	 * Checks the text validity
	 */
	public String isValid(String newText) {
		// An empty message string marks the input invalid; null means the text is valid.
		return (newText == null) || (newText.length() == 0) ? "" : null;
	}
}
