/*
 * Matches a name against a camel-case abbreviation held in the filter. The first characters must
 * be equal. After that, each filter character must equal either the next name character or,
 * further on, the next uppercase letter or an equal digit. Comparison is always exact, whatever
 * the case flag says.
 */
package com.adobe.flash.editorcore.matching;

import com.adobe.flexbuilder.codemodel.common.IASIdentifierAnalyzer;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;

/**
 * <pre>
 * Used to filter code completion suggestions.
 * </pre>
 */
public class CamelCaseMatcher extends AbstractFlexNameMatcher
{
	public static final String ID = "CamelCaseMatcher";

	private char[] fPattern;

	@Override
	public void initFilterString(String filter)
	{
		assert filter != null;
		fPattern = filter.toCharArray();
	}

	public boolean matches(String name)
	{
		// An empty or unset filter matches nothing.
		if (fPattern == null || fPattern.length == 0)
			return false;

		char[] test = name.toCharArray();

		int iPattern = 0;
		int iTest = 0;
		final int patternEnd = fPattern.length;
		final int testEnd = test.length;
		final IASIdentifierAnalyzer identifierAnalyzer = CMFactoryInternal.getASIdentifierAnalyzer();

		// The leading character must match exactly, so "gE" can match "getElement" but not
		// "setElement".
		if (fPattern[0] != test[0])
			return false;

		++iPattern;
		++iTest;

		for (;;)
		{

			// Once the whole pattern is used up the name matches, even if characters remain in it.
			if (iPattern == patternEnd)
				return true;

			if (iTest == testEnd)
				return false;

			char testChar = test[iTest];

			char patternChar = fPattern[iPattern];

			if (patternChar == testChar)
			{
				++iPattern;
				++iTest;
				continue;
			}

			// The scan may skip ahead only from a valid identifier character; anything else ends
			// the match.
			if (identifierAnalyzer.isValidIdentifierPart(testChar) == false)
				return false;

			// skip ahead to the next uppercase letter or matching digit
			for (;;)
			{
				if (iTest == testEnd)
					return false;

				testChar = test[iTest];

				if (Character.isDigit(testChar))
				{
					if (patternChar == testChar)
						break;
					++iTest;
					continue;
				}

				if (!Character.isUpperCase(testChar))
				{
					++iTest;
					continue;
				}

				// Only the first uppercase letter reached is tried; a mismatch there fails without
				// looking for later capitals.
				if (patternChar != testChar)
					return false;

				break;
			}

			++iPattern;
			++iTest;
		}

	}

	public String getId()
	{
		return CamelCaseMatcher.ID;
	}
}
