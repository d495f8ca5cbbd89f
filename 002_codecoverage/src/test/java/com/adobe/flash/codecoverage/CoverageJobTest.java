/*
 * End-to-end test. It runs CoverageAgentServer on a background thread and drives it with
 * CoverageAgentClient commands sent to the agent-server port. player.Player plays a described
 * application against the server. The test then checks mm.cfg, the CSV summary, the sources zip,
 * and the saved report read back through ReportUtil and ReportReader. The port fields are set
 * before the server thread starts, and the client helper appends jmxPort to every command. A
 * second test starts the server in its own JVM to check its exit status and message for a
 * non-numeric port.
 */
package com.adobe.flash.codecoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.LineInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;
import com.adobe.flash.codecoverage.util.CodeCoverageReport;
import com.adobe.flash.codecoverage.util.ReportReader;
import com.adobe.flash.codecoverage.util.ReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The coverage server driven by its client, with the player stand-in as the agent.
 */
class CoverageJobTest
{
	@TempDir
	Path tmp;

	private int jmxPort;

	@Test
	void serverRecordsAPlayersRunAndSavesExportsAndShutsDown() throws Exception
	{
		Path home = Files.createDirectories(tmp.resolve("home"));
		// Points the server at a temporary home so mm.cfg is written there; the property is
		// JVM-wide and stays set after the test.
		System.setProperty("user.home", home.toString());
		// '&' and '"' in the source root: the report must stay well-formed XML
		Path app = Files.createDirectories(tmp.resolve("my & \"app\""));
		Path description = TestApp.write(app, "app.txt", "trace a.b.Main 5 6 8*3", "call a.b::Main", "call a.b::Main/run",
				"trace a.b.Util 3", "call a.b::Util", "trace Top 2", "call Top");
		Path agentDir = Files.createDirectories(tmp.resolve("agent"));
		// One port for player connections and one for the client commands.
		int port = TestApp.freePort();
		jmxPort = TestApp.freePort();
		List<Throwable> failures = new ArrayList<Throwable>();
		// Throwables from the server thread are collected here so the assertion on the test thread
		// can report them after join.
		Thread server = new Thread(() -> {
			try
			{
				CoverageAgentServer.main(new String[] { "-agent-swf=" + agentDir, "-port=" + port, "-agent-server-port=" + jmxPort });
			}
			catch (Throwable t)
			{
				failures.add(t);
			}
		});
		server.start();
		// Polls until the server answers status, which means it accepts commands; await gives up
		// after 100 tries 100 ms apart.
		TestApp.await(() -> client("status").contains("Not started"));

		// start copies the agent SWF into agentDir and writes its preload entry, with host, port
		// and level, into mm.cfg.
		assertTrue(client("start").contains("Running, waiting for a player"));
		assertTrue(Files.size(agentDir.resolve("CodeCoverageAgent.swf")) > 0);
		assertTrue(Files.readString(home.resolve("mm.cfg")).contains("CodeCoverageAgent.swf?host=localhost&port=" + port + "&level=0"));
		assertTrue(client("start").contains("Coverage is already running."));

		// Player.main returns after the run, so the status below shows that the player has
		// disconnected.
		player.Player.main(new String[] { "coverage", description.toString(), "-port=" + port });
		TestApp.await(() -> client("status").contains("Running, no player connected"));
		// A report can only be saved once coverage is stopped.
		assertTrue(client("save", "-report-file=" + tmp.resolve("early.zip")).contains("Stop the coverage first."));

		assertTrue(client("stop").contains("Stopped"));
		File report = tmp.resolve("run.zip").toFile();
		File csv = tmp.resolve("summary.csv").toFile();
		client("save", "-report-file=" + report);
		client("save", "-report-file=" + tmp.resolve("plain")); // no extension: the sources go beside the report
		client("export", "-export-summary=" + csv);
		// Shutdown must end the server's main, let the thread finish within 20 s and remove the
		// preload entry from mm.cfg.
		client("shutdown");
		server.join(20000);
		assertFalse(server.isAlive(), "the server ends after shutdown");
		assertTrue(failures.isEmpty(), failures.toString());
		assertFalse(Files.readString(home.resolve("mm.cfg")).contains("PreloadSwf"));

		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Package,Class,Line Coverage (%),Executed Lines,Executable Lines,Method Coverage (%),Executed Methods,Available Methods", lines.get(0));
		// Main has 7 executable lines (5, 6, 8, 9, 10, 12, 14); 3 of them ran, 3/7 rounds to 43.
		// Two of its 4 methods ran, giving 50. Util: 1 of 3 lines gives 33. Top: 1 of 2 lines
		// gives 50, and 1 of 1 method gives 100.
		Set<String> rows = Set.of(
				"a.b,Main,43,3,7,50,2,4",
				"a.b,Util,33,1,3,50,1,2",
				"a.b,Empty,0,No executable lines,No executable lines,0,No executable lines,No executable lines",
				"a.b,Unused,0,Not loaded,Not loaded,0,Not loaded,Not loaded",
				"a.c,Other,0,Not loaded,Not loaded,0,Not loaded,Not loaded",
				"Top Level,Top,50,1,2,100,1,1");
		assertEquals(rows, new HashSet<String>(lines.subList(1, lines.size())));

		// The sources zip is named after the report plus _sources. It holds files at their package
		// paths, including Unused.as, which was never loaded.
		try (ZipFile sources = new ZipFile(tmp.resolve("run_sources.zip").toFile()))
		{
			assertTrue(new String(sources.getInputStream(sources.getEntry("a/b/Main.as")).readAllBytes()).startsWith("// Main.as line 1\n"));
			assertTrue(sources.getEntry("Top.as") != null && sources.getEntry("Unused.as") != null);
		}

		try (ZipFile plain = new ZipFile(tmp.resolve("plain").toFile()))
		{
			assertTrue(plain.getEntry("codeCoverageTopLevel.xml") != null);
		}
		ReportReader plainReader = new ReportReader();
		plainReader.setReport(new ReportUtil().loadFromXml(tmp.resolve("plain").toFile()));
		plainReader.setFileName(tmp.resolve("plain").toString());
		// 15 is the number of lines TestApp writes into Main.as, so the source text was found.
		assertEquals(15, plainReader.getLines(new QName("a.b", "Main")).size()); // read from the sources beside it

		// the saved report, opened again, gives the same figures
		ReportUtil reportUtil = new ReportUtil();
		reportUtil.setLogger(new CoverageLogger());
		CodeCoverageReport saved = reportUtil.loadFromXml(report);
		// 11 comes from "version 11" in the application description.
		assertEquals(11, saved.getPlayerMajorVersion());
		ReportReader reader = new ReportReader();
		reader.setReport(saved);
		reader.setFileName(report.getPath());
		Set<String> read = new HashSet<String>();
		for (PackageInfo p : reader.getPackages())
		{
			read.add(p.getDisplayName() + " " + p.getCodeCoveragePercentage() + "% " + p.getMethodCoveragePercentage() + "% missed " + p.getNoOfMissedClasses());
			for (ClassInfo c : reader.getClasses(p.getName()))
			{
				String row = String.join(",", p.getDisplayName(), c.getName(), String.valueOf(c.getCodeCoveragePercentage()),
						c.getTotalExecutedLines(), c.getTotalDebugLines(), String.valueOf(c.getMethodCoveragePercentage()),
						c.getExecutedMethodsCount(), c.getAvailableMethodsCount());
				// Each class figure read back must equal a row of the exported CSV.
				assertTrue(rows.contains(row), row);
			}
		}
		// a.b: (3+1) of (7+3) lines gives 40%, and (2+1) of (4+2) methods gives 50%.
		assertEquals(Set.of("a.b 40% 50% missed 1", "a.c 0% 0% missed 1", "Top Level 50% 100% missed 0"), read);
		List<LineInfo> main = reader.getLines(new QName("a.b", "Main"));
		assertEquals(15, main.size());
		LineInfo line8 = main.get(7);
		assertEquals("// Main.as line 8", line8.getSrcWithoutReplace());
		assertTrue(line8.isDebug() && line8.isExecuted());
		assertEquals(3, line8.getLineExecutionCount());
		assertTrue(main.get(8).isDebug() && !main.get(8).isExecuted());
		assertFalse(main.get(0).isDebug());
	}

	@Test
	void serverRefusesANonNumericPort() throws Exception
	{
		// A separate JVM lets the server's exit status be checked apart from the test JVM;
		// user.home is passed so mm.cfg stays in the temporary directory.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + tmp, "-cp", System.getProperty("java.class.path"),
				CoverageAgentServer.class.getName(), "-agent-swf=" + tmp, "-port=99x").redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(output.contains("Parameter -port needs a number: 99x"), output);
	}

	/**
	 * Runs one client command and returns what it printed. System.out is swapped for a buffer and
	 * restored in finally even when the command throws, and an exception fails the test.
	 */
	private String client(String... args)
	{
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-agent-server-port=" + jmxPort;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true));
		try
		{
			CoverageAgentClient.main(all);
		}
		catch (Exception ex)
		{
			throw new AssertionError(ex);
		}
		finally
		{
			System.setOut(out);
		}
		return bytes.toString();
	}
}
