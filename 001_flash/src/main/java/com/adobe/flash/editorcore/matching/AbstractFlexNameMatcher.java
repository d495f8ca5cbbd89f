/*
 * Base class for filter matchers that stores the filter string and case flag once and hands the
 * filter to each subclass to prepare.
 */
package com.adobe.flash.editorcore.matching;

public abstract class AbstractFlexNameMatcher implements IFlexNameMatcher
{
	private boolean fIsCaseSensitive;
	private String fFilterString;

	public void setFilter(String filter, boolean isCaseSensistive)
	{
		assert filter != null;

		fIsCaseSensitive = isCaseSensistive;
		fFilterString = filter;
		// Runs after the flag is stored, so subclasses can read isCaseSensitve while preparing
		// their pattern.
		initFilterString(filter);
	}

	public String getFilterString()
	{
		return fFilterString;
	}

	final public boolean isCaseSensitve()
	{
		return fIsCaseSensitive;
	}

	protected abstract void initFilterString(String filter);
}
