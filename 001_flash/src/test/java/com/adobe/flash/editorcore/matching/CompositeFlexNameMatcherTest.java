/*
 * Checks the name matcher the completion processor supplies: match returns the id of the matcher
 * that accepted the name, or null when none did. The camel-case id wins where it applies, and the
 * starts-with id answers otherwise.
 */
package com.adobe.flash.editorcore.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompositeFlexNameMatcherTest
{
	private static String match(String filter, String name)
	{
		IFlexNameMatcher matcher = com.adobe.flash.as.core.contentassist.ActionScriptCompletionProcessor.getNameMatcher();
		matcher.setFilter(filter, false);
		return matcher.matches(name) ? matcher.getId() : null;
	}

	@Test
	void camelCaseWinsOverStartsWithAndNeedsTheFirstLetterAsTyped()
	{
		assertEquals(CamelCaseMatcher.ID, match("gEL", "getElementList"));
		assertEquals(CamelCaseMatcher.ID, match("f2", "foo2"));
		assertEquals(CamelCaseMatcher.ID, match("ge", "getElementList"));
		// A capital first letter fails the camel-case matcher, which needs the first letter as
		// typed, so the case-insensitive starts-with match answers.
		assertEquals(StartsWithMatcher.ID, match("GE", "getElementList"));
		assertEquals(StartsWithMatcher.ID, match("anything", ""));
		assertEquals(null, match("gLE", "getElementList"));
		assertEquals(null, match("get_", "getElementList"));
	}

	@Test
	void startsWithHonoursTheCaseFlag()
	{
		StartsWithMatcher matcher = new StartsWithMatcher();
		// With the flag false, starts-with ignores case; with it true, "Get" no longer matches
		// "getter".
		matcher.setFilter("Get", false);
		assertTrue(matcher.matches("getter"));
		matcher.setFilter("Get", true);
		assertFalse(matcher.matches("getter"));
		assertTrue(matcher.matches("Getter"));
	}
}
