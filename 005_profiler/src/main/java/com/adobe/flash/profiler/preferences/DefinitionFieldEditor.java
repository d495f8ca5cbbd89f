package com.adobe.flash.profiler.preferences;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.preference.ListEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A Base class for a list editor for managing the exclude and includes methods
 * @see ExclusionFilterPage.ExclusionFieldEditor
 * @see InclusionFilterPage.InclusionFieldEditor
 */
abstract class DefinitionFieldEditor extends ListEditor {

	DefinitionFieldEditor(String name,
			String labelText, Composite parent) {
		super(name, labelText, parent);
	}

    /**
     * Returns a new input object 
     * 
     * @return a new input object 
     * @see ListEditor#getNewInputObject()
     */
	protected abstract String getNewInputObject();

	/**
	 * Creates a list from an array of Strings
	 */
	protected String createList(String[] strings) {
		// Wraps every entry in commas. For example, {"a","b"} becomes ",a,b," and an empty array
		// becomes ",".
		StringBuffer newPaths = new StringBuffer(","); //$NON-NLS-1$
		for (int i = 0; i < strings.length; i++) {
			newPaths.append(strings[i]);
			newPaths.append(",");
		}
		return newPaths.toString();
	}
	
	/**
	 * Parses a ',' seperated list into an array
	 */
	protected String[] parseString(String stringList) {
		// StringTokenizer skips empty fields, so the surrounding commas from createList disappear:
		// ",a,b," becomes {"a","b"}. An entry that itself contains a comma comes back split.
		StringTokenizer st = new StringTokenizer(stringList, ","); //$NON-NLS-1$
		ArrayList<String> list = new ArrayList<String>(st.countTokens());
		while(st.hasMoreTokens()) {
			String element = st.nextToken();
			if (element != null && element.length() > 0) {
				list.add(element);
			}
		}
		
		return list.toArray(new String[list.size()]);
	}
}
