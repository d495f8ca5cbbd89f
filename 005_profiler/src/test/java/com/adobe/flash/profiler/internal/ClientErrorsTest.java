package com.adobe.flash.profiler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.flash.profiler.Session;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/**
 * How a session fails to start: a movie that can't be debugged, the port that is refused, and no
 * player before the timeout. The dialogs the client opens for the user need the workbench, which
 * these tests don't run: where one is due, the client's call ends there.
 */
class ClientErrorsTest {
	private Path mmCfg;
	private int port;
	private final Client client = new Client();
	private final List<Info> connected = new CopyOnWriteArrayList<Info>();

	@BeforeEach
	void setUp() throws Exception {
		Path home = Files.createTempDirectory("profiler-home");
		mmCfg = home.resolve("mm.cfg");
		// A temporary home per test, so each one's mm.cfg starts out absent.
		port = ProfilerJobsTest.prepare(client, home, new ConnectionListener() {
			public void playerConnected(Info info) {
				connected.add(info);
			}

			public void playerDisconnected(Info info, Session session) {
			}

			public void fileOpened(Info info) {
			}

			public void fileClosed(Info info, Session session) {
			}
		});
	}

	@Test
	void aMovieWithoutTheDebuggerTagEndsTheSession() throws Exception {
		client.start(20000, new Version(2, 6, 0));
		Thread player = ProfilerJobsTest.play("nodebugger.txt", port);
		player.join(10000);
		// The player thread ended within 10 s.
		assertFalse(player.isAlive()); // the session closed the connection
		assertTrue(connected.isEmpty());
		// The session is dropped from the client even though no listener heard of it.
		ProfilerJobsTest.await(() -> client.sessions.isEmpty());
	}

	@Test
	void port7935IsRefused() throws Exception {
		// Thrown where the client would open its dialog. The port from prepare is kept.
		assertThrows(IllegalStateException.class, () -> client.setPort(7935)); // the error dialog
		client.start(20000, new Version(3, 0, 0));
		new Socket("localhost", port).close(); // still listening on the port it had
	}

	@Test
	void withoutAPlayerBeforeTheTimeoutTheClientStopsListening() throws Exception {
		// With a 1 s timeout, mm.cfg is first written and then emptied once no player came. The
		// two waits, in this order, see both.
		client.start(1000, new Version(2, 6, 0));
		ProfilerJobsTest.await(() -> mmCfg.toFile().length() > 0);
		assertTrue(Files.readString(mmCfg).startsWith("PreloadSwf="));
		ProfilerJobsTest.await(() -> mmCfg.toFile().length() == 0);
		// Refused: the listening socket is closed.
		assertThrows(ConnectException.class, () -> new Socket("localhost", port));
		assertEquals(List.of(), connected);
	}
}
