/*
 * Checks a definition filter's package patterns. A name ending in .* means that package alone, a
 * second .* adds its subpackages, and a lone * is the top level. Excludes outweigh includes.
 */
package com.adobe.flash.codecoverage.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DefinitionFilterTest
{
	@Test
	void packagePatterns()
	{
		DefinitionFilter filter = new DefinitionFilter(new String[] { "a.b.*", "c.*.*", "*" }, new String[] { "c.d.*.*" });
		assertTrue(filter.pass("a.b"));
		assertFalse(filter.pass("a.b.x"), "a.b.* is a.b alone");
		assertFalse(filter.pass("a.bc"));
		assertTrue(filter.pass("c"));
		assertTrue(filter.pass("c.x.y"), "c.*.* takes the subpackages");
		assertTrue(filter.pass(""), "* is the top level");
		assertFalse(filter.pass("c.d"), "excludes win");
		assertFalse(filter.pass("c.d.e"));
		assertFalse(filter.pass("z"));
		// cached answers stay the same
		assertFalse(filter.pass("c.d.e"));
		assertTrue(filter.pass("c.x.y"));
	}

	@Test
	void noIncludesPassesAllButTheExcludes()
	{
		DefinitionFilter filter = new DefinitionFilter(null, new String[] { "mx.*" });
		assertTrue(filter.pass("a.b"));
		assertFalse(filter.pass("mx"));
		assertTrue(filter.pass("mx.core"));
		// No includes and no excludes make an empty filter.
		assertTrue(new DefinitionFilter(null, null).isEmpty());
		// Empty entries of the string are dropped, and the list is written back between commas.
		assertEquals(",a.*,b,", DefinitionFilterDialog.createList(DefinitionFilterDialog.parseString(",,a.*,b,")));
	}
}
