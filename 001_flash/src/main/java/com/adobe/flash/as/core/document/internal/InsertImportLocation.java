package com.adobe.flash.as.core.document.internal;

import com.adobe.flash.as.core.document.InsertLocation;

/**
 * InsertImportLocation represents an InsertLocation where an import 
 * statement should go.
 */
public class InsertImportLocation extends InsertLocation
{
	/**
	 * Defaults to empty so generate never prefixes a null indent.
	 */
	protected String fBaseIndent = ""; //$NON-NLS-1$
	protected boolean fNeedsLeadingNewline = false;
	protected boolean fNeedsSecondNewlineAfter = false;

	/**
	 * Create a new InsertImportLocation.
	 * 
	 * @param location The offset to insert the import at.
	 * @param baseIndent The amount of whitespace to put in front of this
	 * import.
	 * @param needsLeadingNewline Set to true if there is prior content
	 * on the line where the import should be inserted.
	 * @param needsSecondNewline Set to true to signify that there needs to be
	 * an extra newline after the import to write it on its own line.
	 */
	public InsertImportLocation(int location, String baseIndent, boolean needsLeadingNewline, boolean needsSecondNewline)
	{
		// The offset is held by the base class; only formatting hints live here.
		super(location);
		fBaseIndent = baseIndent;
		fNeedsLeadingNewline = needsLeadingNewline;
		fNeedsSecondNewlineAfter = needsSecondNewline;
	}
	
	/**
	 * Written in front of every import line by ImportElement.
	 */
	public String getBaseIndent()
	{
		return fBaseIndent;
	}
	
	public void setBaseIndent(String baseIndent)
	{
		fBaseIndent = baseIndent;
	}
	
	/**
	 * When true, generate starts with a newline so the import does not join existing text on that
	 * line.
	 */
	public boolean getNeedsLeadingNewline()
	{
		return fNeedsLeadingNewline;
	}
	
	/**
	 * When true, generate adds one more newline after the last import.
	 */
	public boolean getNeedsSecondNewlineAfter()
	{
		return fNeedsSecondNewlineAfter;
	}
	
	public void setNeedsSecondNewlineAfter(boolean needsSecondNewlineAfter)
	{
		fNeedsSecondNewlineAfter = needsSecondNewlineAfter;
	}
}
