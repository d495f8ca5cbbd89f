package com.adobe.flash.as.core.document.internal;

import com.adobe.flash.as.core.document.IImportElement;
import com.adobe.flash.as.core.document.InsertLocation;

/**
 * IImportElement specifies an import just as you would write an import
 * statement down in ActionScript source.  For example:
 * <ul>
 * <li> import mx.logging.*;
 * <li> mx.logging.*
 * </ul>
 * The only requirement for setting the import name is that you can't specify
 * multiple imports when calling setImportName().
 */
public class ImportElement implements IImportElement
{

	protected String[] fNames;

	public void setImportName(String statement)
	{
		// Always replaces any earlier list with a single entry.
		fNames = new String[1];
		fNames[0] = statement;
	}

	/**
	 * Set multiple imports as a single insertion operation.  Pass in a
	 * string array of all the names to import.  A ';' and optional 'import' can
	 * be included, but does not need to be included.
	 * 
	 * @param names Array of Strings to add as imports
	 */
	public void setImportNames(String[] names)
	{
		// The array is kept as given, not copied; a null array would make generate fail.
		fNames = names;
	}
	
	protected String buildStatement(String name)
	{
		String statement = name;
		
		// A name ending in a dot gets a wildcard, so "mx.logging." becomes "mx.logging.*".
		if (statement.length() > 0 && statement.charAt(statement.length()-1) == '.')
		{
			statement += "*"; //$NON-NLS-1$
		}
		// Only a leading "import" is checked, so "mx.logging.*" becomes "import mx.logging.*;".
		if (!statement.startsWith("import")) //$NON-NLS-1$
		{
			statement = "import " + statement; //$NON-NLS-1$
		}
		if (!statement.endsWith(";")) //$NON-NLS-1$
		{
			statement += ";"; //$NON-NLS-1$
		}
		
		return statement;
	}

	public String generate(BaseASModel document, InsertLocation loc)
	{
		if (!(loc instanceof InsertImportLocation))
		{
			// Any other location kind produces no text.
			return null;
		}

		InsertImportLocation importLoc = (InsertImportLocation)loc;
		
		String newline = BaseASModel.getDelimiter();
		StringBuilder sb = new StringBuilder();
		if (importLoc.getNeedsLeadingNewline())
		{
			sb.append(newline);
		}
		// Each name goes on its own line with the same indent.
		for (String name : fNames)
		{
			sb.append(importLoc.getBaseIndent());
			sb.append(buildStatement(name));
			sb.append(newline);
		}
		if (importLoc.getNeedsSecondNewlineAfter())
		{
			sb.append(newline);
		}
		return sb.toString();
	}
	
}
