/*
 * Chains several matchers. setFilter passes one filter to every matcher added so far. matches asks
 * them in insertion order and stores in fId the id of the first one that accepts, or ID_NOMATCH.
 * getId reports the id from the last matches call.
 */
package com.adobe.flash.editorcore.matching;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <pre>
 * Tries each added matcher in turn and remembers the id of the first one that matches.
 * </pre>
 */
public class CompositeFlexNameMatcher implements IFlexNameMatcher
{
	protected List<IFlexNameMatcher> fMatchers = new LinkedList<IFlexNameMatcher>();
	protected String fId;
	protected String fFilter;

	public void addMatcher(IFlexNameMatcher matcher)
	{
		fMatchers.add(matcher);
	}

	public boolean matches(String name)
	{
		assert name != null;

		// An empty name is accepted without asking the matchers and is reported as a starts-with
		// match.
		if (name.length() == 0)
		{
			fId = StartsWithMatcher.ID;
			return true;
		}

		Iterator iterator = fMatchers.iterator();
		while (iterator.hasNext())
		{
			IFlexNameMatcher matcher = (IFlexNameMatcher) iterator.next();
			if (matcher.matches(name))
			{
				this.fId = matcher.getId();
				return true;
			}
		}
		fId = IFlexNameMatcher.ID_NOMATCH;
		return false;
	}

	/**
	 * Matchers added after this call do not receive the filter.
	 */
	public void setFilter(String filter, boolean isCaseSensitive)
	{
		fFilter = filter;
		for (IFlexNameMatcher matcher : fMatchers)
			matcher.setFilter(filter, isCaseSensitive);
	}

	public String getId()
	{
		return fId;
	}

	public String getFilterString()
	{
		return fFilter;
	}
}
