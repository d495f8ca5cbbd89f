/*
 * Carries the data for one completion proposal: the replacement text, the offsets where it applies
 * and where the cursor goes, the display text, extra info, context information and flags. The
 * display text falls back to the replacement string, and two proposals count as equal when their
 * display strings match with case ignored.
 */
package com.adobe.flash.editorcore.contentassist;

/**
 * Class only used to move the proposal data around
 *
 */
public class CompletionProposal
{
	protected String fReplacementString;
	protected int fReplacementOffset;
	protected int fInitialOffset;
	protected int fReplacementLength;
	protected int fCursorOffset;
	protected String fDisplayString;
	protected String fAdditionalProposalInfo;
	protected com.adobe.flexbuilder.codemodel.tree.ContextInformation fContextInformation;
	protected boolean fIsCaseSensitive = false;
	protected boolean fIsDeprecated = false;
	protected boolean fIsAutoInsertable = true;
	
	
	/**
	 * Stores each argument as given, while the flags keep their defaults.
	 */
	public CompletionProposal(int initialOffset, String replacementString, int replacementOffset, int replacementLength, int cursorPosition, String displayString, com.adobe.flexbuilder.codemodel.tree.ContextInformation contextInformation, String additionalProsalInfo)
	{
		fInitialOffset = initialOffset;
		fReplacementString = replacementString;
		fReplacementOffset = replacementOffset;
		fReplacementLength = replacementLength;
		fCursorOffset = cursorPosition;
		fDisplayString = displayString;
		fAdditionalProposalInfo = additionalProsalInfo;
		fContextInformation = contextInformation;
	}
	
	public CompletionProposal()
	{
		//Empty
	}
	
	public void setIsCaseSensitive(boolean isCaseSensitive)
	{
		fIsCaseSensitive = isCaseSensitive;
	}
	
	public void setContextInformation(com.adobe.flexbuilder.codemodel.tree.ContextInformation contextInformation)
	{
		fContextInformation = contextInformation;
	}

	
	public String getAdditionalProposalInfo()
	{
		return fAdditionalProposalInfo;
	}
	
	public void setAdditionalProposalInto(String value)
	{
		fAdditionalProposalInfo = value;
	}
	

	
	public com.adobe.flexbuilder.codemodel.tree.ContextInformation getContextInformation()
	{
		return fContextInformation;
	}

	
	public String getDisplayString()
	{
		// A proposal built without a display string shows its replacement string.
		if( fDisplayString == null )
			return fReplacementString;
		return fDisplayString;
	}

	
	public String getReplacementString()
	{
		return fReplacementString;
	}

	/**
	 * Shifts the initial offset by value, so 10 plus 5 gives 15, and a negative value moves it
	 * back.
	 */
	public void addToInitialOffset(int value)
	{
		fInitialOffset += value;
	}
	
	public void setIntialOffset(int value)
	{
		fInitialOffset = value;
	}
	
	public void setCursorOffset(int cursorOffset)
	{
		fCursorOffset = cursorOffset;
		
	}
	
	public void setReplacementOffset(int gloablDocOffset)
	{
		fReplacementOffset = gloablDocOffset;
	}
	
	public void setReplacementLength(int length)
	{
		fReplacementLength = length;
	}
	
	public void setDisplayString(String value)
	{
		fDisplayString = value;
	}
	
	public void setReplacementString(String value)
	{
		fReplacementString = value;
	}
	
	/**
	 * Returns the same value as getReplacementString.
	 */
	public String getName()
	{
		return fReplacementString;
	}
	
	/**
	 * Always returns null, so no adapters are offered.
	 */
	public Object getAdapter(Class adapter)
	{
		return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Matching ignores case, so proposals shown as "Foo" and "foo" are equal; an object of any
		// other type falls back to Object.equals, which is identity.
		if(obj instanceof CompletionProposal)
		{
			if(getDisplayString().compareToIgnoreCase(((CompletionProposal)obj).getDisplayString()) == 0)
				return true;
			return false;
		}
			
		return super.equals(obj);
	}

	
	public void setIsDeprecated(boolean value)
	{
		fIsDeprecated = value;
	}
	
	//Default Value is True
	public boolean isAutoInsertable()
	{
		return fIsAutoInsertable;
	}
	
	public void setIsAutoInserting(boolean value)
	{
		fIsAutoInsertable = value;
	}

	/**
	 * Always returns "1"; this class holds no matcher.
	 */
	public String getMatcherId()
	{
		return "1";
	}
}
