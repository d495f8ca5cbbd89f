/*
 * Holds a completion proposal's text and offsets and decides, through a name matcher, whether the
 * proposal fits the word typed so far. validate builds the default matcher on first use, sets its
 * filter to the typed word with the case-sensitivity flag, and tests the display string, which
 * falls back to the replacement string. matches swaps in a caller's matcher instead. getMatcherId
 * reads whichever matcher was stored last, so it relies on validate, matches or setMatcher having
 * run first. isDeprecated is a helper that subclasses call to read deprecation from a definition's
 * metadata.
 */
package com.adobe.flash.editorcore.contentassist;

import com.adobe.flash.editorcore.matching.CamelCaseMatcher;
import com.adobe.flash.editorcore.matching.CompositeFlexNameMatcher;
import com.adobe.flash.editorcore.matching.IFlexNameMatcher;
import com.adobe.flash.editorcore.matching.StartsWithMatcher;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTag;
import com.adobe.flexbuilder.codemodel.definitions.metadata.IMetaTags;

public class FlexCompletionProposal implements IFlexCompletionProposal
{
	protected String fReplacementString;
	protected int fReplacementOffset;
	protected int fInitialOffset;
	protected int fReplacementLength;
	protected int fCursorOffset;
	protected String fDisplayString;
	protected String fAdditionalProposalInfo;
	protected boolean fIsCaseSensitive = false;
	protected boolean fIsAutoInsertable = true;
	private IFlexNameMatcher fMatcher;
	
	
	public FlexCompletionProposal(int initialOffset, String replacementString, int replacementOffset, int replacementLength, int cursorPosition, String displayString, String additionalProsalInfo)
	{
		fInitialOffset = initialOffset;
		fReplacementString = replacementString;
		fReplacementOffset = replacementOffset;
		fReplacementLength = replacementLength;
		fCursorOffset = cursorPosition;
		fDisplayString = displayString;
		fAdditionalProposalInfo = additionalProsalInfo;
	}
	
	public FlexCompletionProposal()
	{
		//Empty
	}
	
	public void setIsCaseSensitive(boolean isCaseSensitive)
	{
		fIsCaseSensitive = isCaseSensitive;
	}
	
	/**
	 * Parse the IMetaTags values to determine a deprecated flag.
	 * Looks for the deprecated values of a meta tag and for a Deprecated tag.
	 * 
	 * Subclasses should call this method when they need to find a deprecated flag. 
	 */
	protected boolean isDeprecated(IDefinition definition)
	{
		boolean isDeprecated = false;
		
		// A null definition is never deprecated.
		if( definition != null )
		{
			String deprecatedMessage = null;
			String deprecatedSince = null;
			String deprecatedReplacement = null;
			
			// A definition that is itself a meta tag counts as deprecated when any of its three
			// deprecation values is non-empty.
			if( definition instanceof IMetaTag )
			{
				deprecatedMessage = ((IMetaTag)definition).getValue("deprecatedMessage");
				deprecatedSince = ((IMetaTag)definition).getValue("deprecatedSince");
				deprecatedReplacement = ((IMetaTag)definition).getValue("deprecatedReplacement");
				isDeprecated = (deprecatedMessage.length() > 0 || deprecatedSince.length() > 0 || deprecatedReplacement.length() > 0);
			}
			
			// A Deprecated tag among the definition's own meta tags also sets the flag; this check
			// can only turn the flag on, never off.
			IMetaTags tags = definition.getMetaTags();
			if( tags != null )
			{
				IMetaTag tag = tags.getTagByName("Deprecated");
				if( tag != null )
					isDeprecated = true;
			}
		}
		
		return isDeprecated;
	}

	public String getAdditionalProposalInfo()
	{
		return fAdditionalProposalInfo;
	}
	
	public void setAdditionalProposalInto(String value)
	{
		fAdditionalProposalInfo = value;
	}

	public String getDisplayString()
	{
		if( fDisplayString == null )
			return fReplacementString;
		return fDisplayString;
	}

	public String getReplacementString()
	{
		return fReplacementString;
	}
	
	protected boolean validate(String lastWord)
	{
		// The default matcher is built on the first call and reused by later calls.
		if( fMatcher == null )
			fMatcher = createDefaultMatcher();
		
		// The filter is reset on each call, so the stored matcher reflects the last word passed
		// in; case sensitivity comes from fIsCaseSensitive, which is false unless
		// setIsCaseSensitive changed it.
		fMatcher.setFilter(lastWord, fIsCaseSensitive);
		return fMatcher.matches(getDisplayString());
	}
	
	protected IFlexNameMatcher createDefaultMatcher()
	{
		return createDefaultMatcherStatic();
	}
	
	/**
	 * Builds a new composite holding a camel-case matcher followed by a starts-with matcher;
	 * because the method is static, callers can get the same default without an instance.
	 */
	public static IFlexNameMatcher createDefaultMatcherStatic()
	{
		CompositeFlexNameMatcher defaultMatcher = new CompositeFlexNameMatcher();
		defaultMatcher.addMatcher(new CamelCaseMatcher());
		defaultMatcher.addMatcher(new StartsWithMatcher());
		return defaultMatcher;
	}

	/**
	 * Shifts the initial offset by value; 10 plus -3 gives 7.
	 */
	public void addToInitialOffset(int value)
	{
		fInitialOffset += value;
	}
	
	public void setIntialOffset(int value)
	{
		fInitialOffset = value;
	}
	
	public int getInitialOffset()
	{
		return fInitialOffset;
	}
	
	public void setCursorOffset(int cursorOffset)
	{
		fCursorOffset = cursorOffset;
		
	}
	
	public void setReplacementOffset(int gloablDocOffset)
	{
		fReplacementOffset = gloablDocOffset;
	}
	
	public int getReplacementOffset()
	{
		return fReplacementOffset;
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
	
	public String getName()
	{
		return fReplacementString;
	}
	
	public Object getAdapter(Class adapter)
	{
		// Always returns null.
		return null;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Display strings are compared with case ignored, so "Foo" equals "foo"; an object of any
		// other type falls back to the inherited equals.
		if(obj instanceof FlexCompletionProposal)
		{
			if(getDisplayString().compareToIgnoreCase(((FlexCompletionProposal)obj).getDisplayString()) == 0)
				return true;
			return false;
		}
			
		return super.equals(obj);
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
	
	public void connect(FlexContentAssistDelegate assistDelegate)
	{
		//An opportunity if certain keys need to be connected to this final proposal
		//Let any subclasses to implement for itself
	}
	
	public void disconnect(FlexContentAssistDelegate assistDelegate)
	{
		//An opportunity if certain keys need to be disconnected to from final proposal
		//Let any subclasses to implement for itself
	}

	/*
	 * Compares to another ICompletionProposal based on its display string
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(ICompletionProposal proposal)
	{
		// String.compareTo is case-sensitive and orders by character code, so "Zoo" sorts before
		// "apple".
		return getDisplayString().compareTo(proposal.getDisplayString());
	}
	
	public String getMatcherId()
	{
		return fMatcher.getId();
	}
	
	protected void setMatcher(IFlexNameMatcher nameMatcher)
	{
		// The assertion is checked only when the JVM runs with assertions enabled.
		assert(nameMatcher != null);
		fMatcher = nameMatcher;
	}
	
	public IFlexNameMatcher getMatcher()
	{
		return fMatcher;
	}
	
	public boolean matches(IFlexNameMatcher matcher)
	{
		// The given matcher replaces the stored one before the test, so getMatcher and
		// getMatcherId report it afterwards; its filter is whatever the caller set.
		setMatcher(matcher);
		return matcher.matches(getDisplayString());
	}
}
