/*
 * Starts a Client with a ConnectionListener on a free port and has player.Player run an
 * application marked nodebugger. It then checks that the client logs the non-debug refusal, the
 * listener never counts a connection, its report holds no executed lines, and the session list
 * ends up empty. stop runs in finally so the client ends even when an assertion fails.
 */
package com.adobe.flash.codecoverage.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.flash.codecoverage.TestApp;
import com.adobe.flash.codecoverage.util.ConnectionListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest
{
	@TempDir
	Path tmp;

	private final List<String> log = new CopyOnWriteArrayList<String>();

	@Test
	void aFirstSwfWithoutDebuggerIsRefused() throws Exception
	{
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		int port = TestApp.freePort();
		Client client = new Client();
		// Records each message's text in the copy-on-write list, which the test thread polls
		// through await.
		client.setLogger(m -> log.add(m.getMessage()));
		client.setPort(port);
		client.setCodeCoverageAgent(tmp.resolve("CodeCoverageAgent.swf").toFile());
		ConnectionListener listener = new ConnectionListener(client);
		client.addConnectionListener(listener);
		client.start();
		try
		{
			Path description = TestApp.write(tmp, "app.txt", "nodebugger", "trace a.b.Main 5");
			player.Player.main(new String[] { "coverage", description.toString(), "-port=" + port });
			TestApp.await(() -> log.contains("Non-debug mode movie cannot be used for code coverage."));
			assertEquals(0, listener.maxConnectedCounter);
			assertTrue(listener.getReport().getFileToExecutedLines().isEmpty());
			TestApp.await(() -> client.getSessions().isEmpty());
		}
		finally
		{
			client.stop();
		}
	}
}
