/*
 * Prefix matcher that accepts names beginning with the filter, either exactly or, when not case
 * sensitive, after lowercasing both.
 */
package com.adobe.flash.editorcore.matching;

/**
 * <pre>
 * Used to filter code completion suggestions.
 * </pre>
 */
public class StartsWithMatcher extends AbstractFlexNameMatcher
{
	public static final String ID = "StartsWithMatcher";

	private String fPattern;

	public boolean matches(String test)
	{
		if (isCaseSensitve())
		{
			return test.startsWith(fPattern);
		}
		else
		{
			// fPattern was already lowercased in initFilterString, so only the name is lowered
			// here; for example, filter "Get" matches "getX".
			return test.toLowerCase().startsWith(fPattern/* keep it lowercase */);
		}
	}

	@Override
	public void initFilterString(String filter)
	{
		fPattern = (isCaseSensitve()) ? filter : filter.toLowerCase();
	}

	public String getId()
	{
		return StartsWithMatcher.ID;
	}
}
