/*
 * Checks that CoverageMonitor refuses each action that comes out of turn, returning a message
 * string, and returns null when an action succeeds. It also checks that the client's accept
 * thread, found by its name, runs while coverage runs and ends on shutdown. The second test checks
 * that the debugger's port 7935 is logged as illegal.
 */
package com.adobe.flash.codecoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoverageMonitorTest
{
	@TempDir
	Path tmp;

	@Test
	void actionsAreRefusedOutOfTurn() throws Exception
	{
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		File report = tmp.resolve("r.zip").toFile();
		CoverageMonitor monitor = new CoverageMonitor(new CoverageLogger(false, false));
		// With neither level set the call returns false; both are set next.
		assertFalse(monitor.setCoverageLevel(false, false));
		monitor.setCoverageLevel(true, true);
		monitor.setCoverageAgentSwfLocation(tmp.toFile());
		int port;
		// Holding the port makes the first start fail. Once the socket is closed, the same port is
		// free, so the later start succeeds.
		try (ServerSocket busy = new ServerSocket(0))
		{
			port = busy.getLocalPort();
			monitor.setCoveragePortNuber(port);
			monitor.initialize();
			assertEquals("Coverage has not been started. ", monitor.stopCoverage());
			assertEquals("Coverage has not been started. Nothing to save.", monitor.saveReport(report));
			assertNotNull(monitor.startCoverage(false), "the port is taken");
		}
		assertEquals("Not started", monitor.currentStatus());
		assertNull(monitor.startCoverage(false));
		assertEquals("Coverage is already running.", monitor.startCoverage(true));
		assertEquals("Stop the coverage first.", monitor.exportSummary(report));
		// Stopping succeeds, but no player ever connected, so there is nothing to save and no
		// report file is written.
		assertNull(monitor.stopCoverage());
		assertEquals("Nothing to save.", monitor.saveReport(report));
		assertFalse(report.exists());

		// shutdown while running stops the client's accept thread
		TestApp.await(() -> !accepting());
		assertNull(monitor.startCoverage(true));
		assertTrue(accepting());
		monitor.shutdown();
		TestApp.await(() -> !accepting());
	}

	@Test
	void theDebuggersPortIsRefused() throws Exception
	{
		List<String> errors = new ArrayList<String>();
		CoverageMonitor monitor = new CoverageMonitor(new CoverageLogger(false, true)
		{
			@Override
			public void logError(String error)
			{
				errors.add(error);
			}
		});
		monitor.setCoveragePortNuber(7935);
		monitor.setCoverageAgentSwfLocation(tmp.toFile());
		monitor.initialize();
		assertEquals(List.of("Illegal port: 7935"), errors);
	}

	private static boolean accepting()
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Flash Code Coverage Client"));
	}
}
