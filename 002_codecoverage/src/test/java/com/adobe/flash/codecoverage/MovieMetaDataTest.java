package com.adobe.flash.codecoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flash.swf.Movie;
import flash.swf.MovieDecoder;
import flash.swf.TagDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovieMetaDataTest
{
	@TempDir
	Path tmp;

	/**
	 * Builds a SWF with player.Player, decodes it with TagDecoder into a Movie and reads it with
	 * MovieMetaData.
	 */
	@Test
	void classesMethodsFilesAndLinesOfAPlayersSwf() throws Exception
	{
		Path description = TestApp.write(tmp, "app.txt");
		Path swf = tmp.resolve("app.swf");
		player.Player.main(new String[] { "swf", description.toString(), "-swf=" + swf });
		Movie movie = new Movie();
		new TagDecoder(new ByteArrayInputStream(Files.readAllBytes(swf))).parse(new MovieDecoder(movie));

		MovieMetaData data = new MovieMetaData();
		data.process(movie);

		QName main = new QName("a.b", "Main");
		// Order follows the class order in TestApp's description. Empty has no source file, so it
		// is absent from the locations.
		assertEquals(List.of(main, new QName("a.b", "Util"), new QName("", "Top"), new QName("a.b", "Empty")),
				List.copyOf(data.getClassNames()));
		String root = tmp.resolve("src").toString();
		String mainFile = root + ";a/b;Main.as";
		// A location joins the source root, the package path and the file name with ';'. Top, in
		// the top-level package, gets an empty middle part.
		assertEquals(Map.of(main, mainFile, new QName("a.b", "Util"), root + ";a/b;Util.as", new QName("", "Top"), root + ";;Top.as"),
				data.getLocations());
		// The union of the constructor's 5 and 6, run's 8, 9 and 10, create's 12 and helper's 14.
		assertEquals(Set.of(5, 6, 8, 9, 10, 12, 14), data.getDebugLineMap().get(mainFile));
		assertEquals(Set.of(2, 3), data.getDebugLineMap().get(root + ";;Top.as"));
		assertEquals(3, data.getDebugLineMap().size());
		Set<String> methods = new LinkedHashSet<String>();
		for (QName m : data.getFunctionNames(main))
			methods.add(m.getLocalPart());
		// The constructor is not among the function names; only run, create and helper are.
		assertEquals(Set.of("run", "create", "helper"), methods);
		assertTrue(data.getFunctionNames(new QName("a.b", "Empty")).isEmpty());
	}

	/** Operand bytes that look like debugfile (0xF1) or debugline (0xF0) are no ops. */
	@Test
	void opsAreWalkedWithTheirOperands() throws Exception
	{
		int[] code = { 0x24, 0xF0, // pushbyte 240
				0x1B, 0xF1, 0, 0, 1, 0xF0, 0, 0, 0xF1, 0, 0, // lookupswitch, one case
				0x2C, 0xF1, 0x01, // pushstring 241
				0xF1, 1, // debugfile "F.as"
				0xF0, 7, // debugline 7
				0xEF, 1, 0xF0, 0x01, 0, 0, // debug
				0xF0, 9, // debugline 9
				0x47 };
		int[] head = { 16, 0, 46, 0, 0, 0, 0, // versions, no ints, uints, doubles
				2, 4, 'F', '.', 'a', 's', 0, 0, 0, // strings "", "F.as"; no namespaces, sets, multinames
				1, 0, 0, 0, 0, // one method
				0, 0, 1, 0, 0, // no metadata, no classes, one script
				1, 0, 1, 1, 0, 1, code.length };
		byte[] abc = new byte[head.length + code.length + 2];
		for (int i = 0; i < head.length + code.length; i++)
			abc[i] = (byte) (i < head.length ? head[i] : code[i - head.length]);
		Movie movie = new Movie();
		movie.abcBlocks.add(abc);

		MovieMetaData data = new MovieMetaData();
		data.process(movie);
		assertEquals(Map.of("F.as", Set.of(7, 9)), data.getDebugLineMap());

		Movie truncated = new Movie();
		// Cut four bytes into the code, so reading runs past the end and process throws
		// IOException.
		truncated.abcBlocks.add(Arrays.copyOf(abc, head.length + 4));
		assertThrows(IOException.class, () -> new MovieMetaData().process(truncated));
	}
}
