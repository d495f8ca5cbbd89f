/*
 * Checks how the code coverage connection listener turns the names the agent sends into executed
 * methods per class, and what it reports after whole runs. The second test starts a client on a
 * free port and runs player.Player.main against it twice in coverage mode, each time with a
 * written description. Between and after the runs it reads the package and class figures the
 * listener keeps.
 */
package com.adobe.flash.codecoverage.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.flash.codecoverage.QName;
import com.adobe.flash.codecoverage.TestApp;
import com.adobe.flash.codecoverage.internal.Client;
import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionListenerTest
{
	@TempDir
	Path tmp;

	@Test
	void methodNamesAsTheAgentSendsThem()
	{
		ConnectionListener listener = new ConnectionListener(new Client());
		// Each name is a class, optionally followed by a slash and a method; a $ after the class
		// is dropped, and a method name with its own namespace, as in a.b:C::p or ns::n, is
		// reduced to its local part. A bare class such as a.b::C or Top counts as a run of its
		// constructor, named after the class.
		for (String name : new String[] { "a.b::C/m", "a.b::C$/s", "a.b::C", "a.b::C/a.b:C::p", "Top/top", "Top$/st", "Top/ns::n", "Top" })
			listener.trace(name);
		CodeCoverageReport report = listener.getReport();
		assertEquals(Set.of("m", "s", "C", "p"), report.getClassNameToExecutedMethods().get(new QName("a.b", "C")));
		assertEquals(Set.of("top", "st", "n", "Top"), report.getClassNameToExecutedMethods().get(new QName("", "Top")));
		assertEquals(Set.of("C"), report.getClassNameToMethods().get(new QName("a.b", "C")), "a constructor run counts as available");
	}

	/** Line coverage only, over two runs: the figures are those of all lines run so far. */
	@Test
	void lineCoverageFiguresOverTwoRuns() throws Exception
	{
		// user.home is pointed into the temporary folder, so that what the client places in the
		// home folder lands there.
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		int port = TestApp.freePort();
		Client client = new Client();
		client.setPort(port);
		client.setLevel(-1);
		client.setCodeCoverageAgent(tmp.resolve("CodeCoverageAgent.swf").toFile());
		ConnectionListener listener = new ConnectionListener(client);
		listener.setLevel(-1);
		client.addConnectionListener(listener);
		client.start();
		try
		{
			play(port, listener, TestApp.write(tmp, "first.txt", "trace a.b.Main 5", "call a.b::Main"));
			assertEquals(Map.of("a.b", 10, "a.c", 0, "Top Level", 0), lineCoverage(listener));

			play(port, listener, TestApp.write(tmp, "second.txt", "trace a.b.Main 6 8 9", "trace Top 2 3"));
			assertEquals(Map.of("a.b", 40, "a.c", 0, "Top Level", 100), lineCoverage(listener));
			Map<String, String> classes = new HashMap<String, String>();
			for (ClassInfo c : listener.getClasses("a.b"))
				classes.put(c.getName(), c.getCodeCoveragePercentage() + " " + c.getTotalExecutedLines() + "/" + c.getTotalDebugLines()
						+ " " + c.getExecutedMethodsCount() + "/" + c.getAvailableMethodsCount());
			// With level -1 the method counts show a text in place of numbers; a class without
			// debug lines shows that text for its lines too, and a class never loaded shows Not
			// loaded.
			assertEquals(Map.of("Main", "57 4/7 No executable lines/No executable lines",
					"Util", "0 0/3 No executable lines/No executable lines",
					"Empty", "0 No executable lines/No executable lines No executable lines/No executable lines",
					"Unused", "0 Not loaded/Not loaded Not loaded/Not loaded"), classes);
		}
		finally
		{
			client.stop();
		}
	}

	private static void play(int port, ConnectionListener listener, Path description) throws Exception
	{
		// The highest number of open connections seen so far. Waiting for it to rise and for the
		// open count to fall to zero shows this run's connection has come and gone; a zero open
		// count alone is also true before the player connects.
		int runs = listener.maxConnectedCounter;
		player.Player.main(new String[] { "coverage", description.toString(), "-port=" + port });
		TestApp.await(() -> listener.maxConnectedCounter > runs && listener.connectedCounter == 0);
	}

	private static Map<String, Integer> lineCoverage(ConnectionListener listener)
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (PackageInfo p : listener.getPackages())
			result.put(p.getDisplayName(), p.getCodeCoveragePercentage());
		return result;
	}
}
