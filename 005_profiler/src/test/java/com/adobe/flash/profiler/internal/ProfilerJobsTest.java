/*
 * Runs one profiler session from start to end over the ordered tests. The client listens on a free
 * port, and player.Player.main runs the application of session.txt against it on its own thread.
 * Each test then drives the session's control and checks what the session recorded. The PER_CLASS
 * lifecycle keeps one instance, so the session, its control and the marks taken in one test are
 * fields that later tests read. The tests therefore only work in their Order. The static helpers
 * at the end serve the other profiler test classes too.
 */
package com.adobe.flash.profiler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.INode;
import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.internal.Control.ProfilingOptions;
import com.adobe.flash.profiler.internal.ondisk.PlayerSession;
import com.adobe.flash.profiler.ui.ProfilerPlugin;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Version;

/**
 * The session core's jobs, one test each and in order on one session, with the player stand-in
 * connected over loopback running the application of session.txt.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProfilerJobsTest {
	private Path home;
	private int port;
	private final Client client = new Client();
	/**
	 * Listener callbacks can arrive on other threads while the tests read these lists, so
	 * copy-on-write lists are used.
	 */
	private final List<Info> connected = new CopyOnWriteArrayList<Info>();
	private final List<Info> disconnected = new CopyOnWriteArrayList<Info>();
	private final List<Info> opened = new CopyOnWriteArrayList<Info>();
	private final List<String> live = new CopyOnWriteArrayList<String>();
	private final List<String> samples = new CopyOnWriteArrayList<String>();
	private Thread playing;
	private PlayerSession session;
	private Control control;
	/**
	 * The wall time of the first resume, and the memory (m) and performance (p) marks taken in
	 * tests 3 and 4, which later tests query between.
	 */
	private long resumed, m1, m2, p1, p2;

	@BeforeAll
	void listen() throws Exception {
		home = Files.createTempDirectory("profiler-home");
		port = prepare(client, home, new ConnectionListener() {
			public void playerConnected(Info info) {
				connected.add(info);
			}

			public void playerDisconnected(Info info, Session session) {
				disconnected.add(info);
			}

			public void fileOpened(Info info) {
				opened.add(info);
			}

			public void fileClosed(Info info, Session session) {
			}
		});
	}

	@AfterAll
	void stop() throws Exception {
		client.stop();
	}

	@Test
	@Order(1)
	void startsASessionWhenTheDebugPlayerConnects() throws Exception {
		client.start(20000, new Version(2, 6, 0));
		Path mmCfg = home.resolve("mm.cfg");
		await(() -> mmCfg.toFile().exists());
		// mm.cfg names the agent together with the client's host and port, which is how the player
		// loads the agent and finds the client.
		assertEquals("PreloadSwf=" + home.resolve("ProfilerAgent.swf") + "?host=localhost&port=" + port,
				Files.readString(mmCfg).trim());

		playing = play("session.txt", port);
		await(() -> !connected.isEmpty());
		Info info = connected.get(0);
		assertEquals("file:///tmp/app/Main.swf", info.getApplication());
		assertEquals("localhost", info.getHostName());
		assertTrue(List.of(info.getDefinitionProposals()).contains("demo.*"));
		// The location is the debug file string of the class, its parts split by semicolons.
		assertTrue(info.getDefinitionLocation(QNamePool.getQName("demo", "Counter")).endsWith(";demo;Counter.as"));
		session = (PlayerSession)client.getSession(info);
		control = session.getSessionControl();
		// Once the player has connected with its agent, the client empties mm.cfg again.
		await(() -> readString(mmCfg).isBlank()); // the player has its agent: the setting goes again
	}

	@Test
	@Order(2)
	void liveObjectsAndSamplesReachTheListeners() throws Exception {
		// All three kinds of profiling are turned on before the player is resumed, so every
		// allocation and sample from the resume on is reported.
		assertTrue(control.enableProfiling(ProfilingOptions.MEMORY, true));
		assertTrue(control.enableProfiling(ProfilingOptions.MEMORY_WITH_STACKTRACES, true));
		assertTrue(control.enableProfiling(ProfilingOptions.PERFORMANCE, true));
		session.addLiveMemoryListener(new LiveMemoryListener() {
			public void newObject(long id, QName className, int size) {
				live.add("new " + id + " " + className + " " + size);
			}

			public void deleteObject(long id, long timeStamp, int size) {
				live.add("delete " + id + " " + size);
			}
		});
		session.addLivePerformanceListener((time, stackTrace) -> samples.add(stackTrace.toString()));
		assertTrue(control.resume());
		resumed = System.currentTimeMillis();
		// The delete of object 9 is the last event of this stretch; the player is then suspended
		// so nothing more arrives before the checks.
		await(() -> live.contains("delete 9 10"));
		assertTrue(control.suspend());

		assertEquals(List.of("new 1 Main 200", "new 2 demo:Counter 32", "new 3 Array 40", "new 9 String 10", "delete 9 10"), live);
		assertEquals(2, samples.size());
		assertTrue(samples.get(0).startsWith("\tat demo:Counter/add() ["), samples.get(0));
		assertEquals(samples.get(0), samples.get(1)); // sent as a repeat of the previous stack
	}

	@Test
	@Order(3)
	void aMemorySnapshotHoldsTheObjectsLiveAtIt() {
		m1 = control.mark(ProfilingOptions.MEMORY, null);
		p1 = control.mark(ProfilingOptions.PERFORMANCE, null);
		List<String> objects = new ArrayList<String>();
		// getMemoryData yields a cursor whose next moves to each object live at the mark; 9 is not
		// among them, as it was deleted before.
		for (IMemoryData d = session.getMemoryData(m1, false, null); d.next();) {
			objects.add(d.getIdentifier() + " " + d.getClassName() + " " + d.getSize());
		}
		assertEquals(List.of("1 Main 200", "2 demo:Counter 32", "3 Array 40"), objects);
	}

	@Test
	@Order(4)
	void loiteringObjectsAreThoseCreatedBetweenTwoSnapshots() throws Exception {
		// The application creates object 4 about 2.3 s after resuming; the sleep lets that time
		// pass while the player is suspended.
		Thread.sleep(Math.max(0, resumed + 2300 - System.currentTimeMillis()));
		assertFalse(live.contains("new 4 demo:Counter 32")); // its time has come, but the player is suspended
		control.resume();
		await(() -> live.contains("delete 5 16"));
		control.suspend();
		m2 = control.mark(ProfilingOptions.MEMORY, null);
		p2 = control.mark(ProfilingOptions.PERFORMANCE, null);

		assertEquals(Set.of(1L, 2L, 3L, 4L), ids(session.getMemoryData(m2, false, null)));
		assertEquals(Set.of(4L), ids(session.getMemoryData(m1, m2, false, null)));
		// With false, only objects created between m1 and m2 and still live at m2 are listed; with
		// true, object 5, created and deleted in that range, comes too.
		assertEquals(Set.of(4L, 5L), ids(session.getMemoryData(m1, m2, true, null))); // the allocation trace's form
	}

	@Test
	@Order(5)
	void backReferencesPathsToRootsAndRetainedSizes() {
		IMemoryData array = object(session, m2, 3);
		Set<String> referrers = new TreeSet<String>();
		for (Object reference : array.getBackReferences()) {
			referrers.add(reference.toString());
		}
		// Both counters hold the array in a member named steps.
		assertEquals(Set.of("steps@2", "steps@4"), referrers);
		assertEquals(Set.of(List.of(3L, 4L)), paths(array.getShortestPaths(10, false)));
		// With false only the shortest path from the array to a root is kept, [3, 4]; with true
		// the longer path through counter 2 to Main, [3, 2, 1], is added.
		assertEquals(Set.of(List.of(3L, 4L), List.of(3L, 2L, 1L)), paths(array.getShortestPaths(10, true)));
		INode start = array.getShortestPaths(10, false).iterator().next().get(0);
		// The first node of a path is the object itself, so its stack trace equals the object's
		// allocation trace.
		assertEquals(array.getAllocationTrace().toString(), String.valueOf(start.getInstanceStackTrace())); // the object's own trace

		IMemoryData main = object(session, m2, 1);
		// Main has no referrers and gets null rather than an empty collection.
		assertNull(main.getBackReferences());
		assertEquals(200 + 32, main.getRetainedSize()); // the array is held by the second counter too
		// At m1 counter 4 did not exist yet, so the array was held only through Main and counts:
		// 200 + 32 + 40 = 272.
		assertEquals(200 + 32 + 40, object(session, m1, 1).getRetainedSize());
	}

	@Test
	@Order(6)
	void aPerformanceProfileCountsSamplesAndCallsBetweenMarks() {
		long first = control.firstPerformanceMark();
		// Each value is calls, self time and cumulative time; add ran 5 times from the first mark,
		// 3 of them between p1 and p2.
		assertEquals(Map.of("demo:Counter/add", "5 2 2", "Main/run", "1 1 3"),
				profile(session.getPerformanceData(first, p2, null)));
		assertEquals(Map.of("demo:Counter/add", "3 0 0", "Main/run", "1 1 1"),
				profile(session.getPerformanceData(p1, p2, null)));
		QName[] add = { QNamePool.getQName("demo", "Counter"), QNamePool.getQName("", "add") };
		QName[] run = { QNamePool.getQName("", "Main"), QNamePool.getQName("", "run") };
		// The callers of Counter.add give only Main.run; the callees of Main.run give only
		// Counter.add, with the figures of its plain profile.
		assertEquals(Map.of("Main/run", "1 0 2"),
				profile(session.getCallerData(first, p2, new QName[] { add[0] }, new QName[] { add[1] }, null)));
		assertEquals(Map.of("demo:Counter/add", "5 2 2"),
				profile(session.getCalleeData(first, p2, new QName[] { run[0] }, new QName[] { run[1] }, null)));
	}

	@Test
	@Order(7)
	void aSavedSessionLoadsWithTheSameResults() throws Exception {
		File folder = home.resolve("saved").toFile();
		folder.mkdir();
		// The session writes its files into the folder, and loadSession builds a second session
		// from them, reported through fileOpened.
		session.save(folder, null);
		PlayerSession loaded = (PlayerSession)client.loadSession(folder, null);

		assertEquals(List.of(loaded.getInfo()), opened);
		assertEquals("file:///tmp/app/Main.swf", loaded.getInfo().getApplication());
		assertEquals(Set.of(1L, 2L, 3L, 4L), ids(loaded.getMemoryData(m2, false, null)));
		assertEquals(Set.of(4L, 5L), ids(loaded.getMemoryData(m1, m2, true, null))); // asked the other way round
		assertEquals(Set.of(4L), ids(loaded.getMemoryData(m1, m2, false, null)));
		assertEquals(200 + 32, object(loaded, m2, 1).getRetainedSize());
		// Marks are times, so those taken on the live session also query the loaded one.
		long first = control.firstPerformanceMark();
		assertEquals(profile(session.getPerformanceData(first, p2, null)), profile(loaded.getPerformanceData(first, p2, null)));
		loaded.close();
	}

	@Test
	@Order(8)
	void gcAndTerminateReachThePlayer() throws Exception {
		assertTrue(control.runGC());
		// terminate ends the player's connection; the disconnect callback gets the same Info the
		// connect callback got.
		assertTrue(control.terminate());
		await(() -> !disconnected.isEmpty());
		assertEquals(connected, disconnected);
		// The player's thread returns once its session is over.
		playing.join(5000);
		assertFalse(playing.isAlive());
	}

	/**
	 * Makes home the user's home, where mm.cfg is written, and readies the client on a free port
	 * with its agent in home and the listener; answers the port.
	 */
	static int prepare(Client client, Path home, ConnectionListener listener) throws Exception {
		System.setProperty("user.home", home.toString());
		new ProfilerPlugin(); // the shared instance the session asks for the URL last launched; not started
		int port;
		// Port 0 lets the system choose a free port; the socket is closed again at once so the
		// client can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		client.setPort(port);
		File agent = home.resolve("ProfilerAgent.swf").toFile();
		// The same agent file is given for SWF version 10 and 11 movies.
		client.setProfilerAgentForSwfVersion10(agent);
		client.setProfilerAgentForSwfVersion11(agent);
		client.addConnectionListener(listener);
		return port;
	}

	/** Runs the player stand-in with a description of this folder against the port. */
	static Thread play(String description, int port) throws Exception {
		// The description is a resource beside this class, resolved to a file path for the player.
		String path = Path.of(ProfilerJobsTest.class.getResource(description).toURI()).toString();
		// player.Player.main runs as long as the session lasts, so it gets its own thread; its
		// checked exceptions are wrapped, as a Runnable can't throw them.
		Thread thread = new Thread(() -> {
			try {
				player.Player.main(new String[] { "profiler", path, "-port=" + port });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails on the 200th check, about 20 s in; a condition true at once
		// costs no sleep.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 200, "waited 20 s");
			Thread.sleep(100);
		}
	}

	/**
	 * Rethrows unchecked so it can be used inside an await lambda, where IOException can't be
	 * thrown.
	 */
	private static String readString(Path path) {
		try {
			return Files.readString(path);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Set<Long> ids(IMemoryData data) {
		Set<Long> ids = new TreeSet<Long>();
		while (data.next()) {
			ids.add(data.getIdentifier());
		}
		return ids;
	}

	/** The object with the id among those live at the time. */
	static IMemoryData object(PlayerSession session, long time, long id) {
		// Asks for the objects live at time whose ids are in the one-element set, and leaves the
		// cursor on the match.
		IMemoryData data = session.getMemoryData(time, Set.of(id), false, null);
		assertTrue(data.next());
		return data;
	}

	static Set<List<Long>> paths(Set<List<INode>> paths) {
		Set<List<Long>> result = new java.util.HashSet<List<Long>>();
		for (List<INode> path : paths) {
			List<Long> ids = new ArrayList<Long>();
			for (INode node : path) {
				ids.add(node.getIdentifier());
			}
			result.add(ids);
		}
		return result;
	}

	/** Class/function to "calls self cumulative". */
	static Map<String, String> profile(IPerformanceData data) {
		// A TreeMap keeps the entries sorted by name, so maps compare regardless of the order rows
		// arrive in.
		Map<String, String> result = new TreeMap<String, String>();
		while (data.next()) {
			result.put(data.getClassName() + "/" + data.getFunctionName(),
					data.getCalls() + " " + data.getFunctionTime() + " " + data.getCumulativeTime());
		}
		return result;
	}
}
