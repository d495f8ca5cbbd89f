/*
 * Holds two display strings, fixed at construction, and equals any IContextInformation whose two
 * strings are equal to them.
 */
package com.adobe.flash.editorcore.contentassist;

/**
 * Context information as it is shown: a display string, such as a function's signature, and the
 * information that describes it.
 */
public class ContextInformation implements IContextInformation
{
	private final String fContextDisplayString;
	private final String fInformationDisplayString;

	public ContextInformation(String contextDisplayString, String informationDisplayString)
	{
		fContextDisplayString = contextDisplayString;
		fInformationDisplayString = informationDisplayString;
	}

	public String getContextDisplayString()
	{
		return fContextDisplayString;
	}

	public String getInformationDisplayString()
	{
		return fInformationDisplayString;
	}

	@Override
	public boolean equals(Object value)
	{
		if (!(value instanceof IContextInformation))
			return false;
		IContextInformation other = (IContextInformation) value;
		return fContextDisplayString.equals(other.getContextDisplayString())
			&& fInformationDisplayString.equals(other.getInformationDisplayString());
	}

	@Override
	public int hashCode()
	{
		// Hashes the context string alone; two of these objects that are equal have the same
		// context string, so they get the same hash.
		return fContextDisplayString.hashCode();
	}
}
