package com.adobe.flash.codecoverage;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Test helper: an application for the player stand-in, its sources and its description.
 */
public class TestApp
{
	/** The classes: a.b.Main, a.b.Util, the top-level Top, and a.b.Empty without methods. */
	static final String CLASSES = String.join("\n",
			"url file:///app/Main.swf", "version 11", "root src",
			"class a.b.Main Main.as", "constructor 5 6", "method run 8 9 10", "static create 12", "private helper 14",
			"class a.b.Util Util.as", "constructor 3", "method twice 5 6",
			"class Top Top.as", "constructor 2 3",
			"class a.b.Empty Empty.as", "");

	/** Writes the sources (with a.b.Unused and a.c.Other never loaded) and a description; returns it. */
	public static Path write(Path dir, String name, String... statements) throws IOException
	{
		// Main's 15 lines are the 15 that ReportReader returns for it.
		source(dir.resolve("src/a/b/Main.as"), 15);
		source(dir.resolve("src/a/b/Util.as"), 7);
		source(dir.resolve("src/a/b/Empty.as"), 1);
		source(dir.resolve("src/a/b/Unused.as"), 3);
		// Unused and Other are not in CLASSES, so they count as never loaded.
		source(dir.resolve("src/a/c/Other.mxml"), 2);
		source(dir.resolve("src/Top.as"), 4);
		// CLASSES ends in an empty element, so the join leaves a newline before the statements.
		return Files.writeString(dir.resolve(name), CLASSES + String.join("\n", statements) + "\n");
	}

	private static void source(Path file, int lines) throws IOException
	{
		Files.createDirectories(file.getParent());
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= lines; i++)
			text.append("// ").append(file.getFileName()).append(" line ").append(i).append('\n');
		Files.writeString(file, text);
	}

	public static int freePort() throws IOException
	{
		// The socket is closed on return, so the caller binds the port later.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 100 polls 100 ms apart (about 10 s), then one last check before failing.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
