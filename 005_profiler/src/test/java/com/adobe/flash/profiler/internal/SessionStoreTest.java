/*
 * Encodes the agent's messages by hand with a DataOutputStream. A PlayerSession then runs over a
 * socket whose input is those bytes and whose output is discarded. The tests check what the
 * session decodes and later reads back from its files. objects and graph write a shared scene, and
 * play must come after them, as it takes only the bytes written so far.
 */
package com.adobe.flash.profiler.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.internal.ondisk.PlayerSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules beneath the jobs: the agent's messages as the protocol handler decodes them, and the
 * spool and members files as the on-disk session reads them back.
 */
class SessionStoreTest {
	private static final long MARK = Long.MAX_VALUE; // the snapshot the MEMBERS message answers
	/**
	 * The ids under which the string messages register each string; objects then name their type,
	 * URL and trace frames by these ids.
	 */
	private static final int URL = 1, ROOT = 2, CHILD = 3, LEAF = 4, OTHER = 5, BUILD = 6, FILE = 7;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream wire = new DataOutputStream(bytes);
	private final List<String> samples = new ArrayList<String>();

	/** Objects 1 to 6 created 1 ms apart, object 2 deleted at 5 ms; a trace of n = 0 repeats the last. */
	private void objects() throws IOException {
		String[] strings = { "file:///app.swf", "a::Root", "a::Child", "a::Leaf", "a::Other", "a::Root/build", "src;a;Root.as" };
		for (int i = 0; i < strings.length; i++) {
			string(i + 1, strings[i]);
		}
		// A frame is three ints: function, file and line. Only object 1 sends one, and the empty
		// traces after it repeat it, so all objects share that trace.
		newObject(1000, new int[] { BUILD, FILE, 7 }, 1, ROOT, 10);
		newObject(2000, new int[0], 2, CHILD, 20);
		newObject(3000, new int[0], 3, OTHER, 0);
		newObject(4000, new int[0], 4, CHILD, 40);
		wire.write(2); // DELETE_OBJECT
		wire.writeDouble(5000);
		wire.writeInt(2);
		wire.writeInt(20);
		newObject(6000, new int[0], 5, LEAF, 60);
	}

	@Test
	void aTraceOfNoFramesRepeatsThePreviousOne() throws Exception {
		string(BUILD, "a::Root/build");
		string(FILE, "src;a;Root.as");
		sample(1000, BUILD, FILE, 7);
		// A sample with no frames, 5 ms after the first, repeating its stack.
		sample(6000);
		PlayerSession session = play();

		assertEquals(2, samples.size());
		assertEquals("\tat a:Root/build() [src;a;Root.as:7 ]", samples.get(0));
		assertEquals(samples.get(0), samples.get(1));
		// 6000 - 1000 = 5000 microseconds, kept as 5 ms.
		assertEquals(5, session.getCurrentTimestamp() - session.getFirstSampleTimestamp()); // microseconds to ms
	}

	@Test
	void anUnknownCommandOrAnEndInsideAMessageEndsTheSession() throws Exception {
		PlayerSession session = new PlayerSession(new Client(), null);
		// Command 99 is unknown; 2 starts a delete whose 8-byte time is cut after three bytes, so
		// the input ends inside the message.
		assertThrows(IOException.class, () -> handle(session, new byte[] { 99 }));
		assertThrows(SocketException.class, () -> handle(session, new byte[] { 2, 0, 0, 0 }));
	}

	@Test
	void theObjectsLiveAtATimeAreReadBackFromTheSpool() throws Exception {
		objects();
		PlayerSession session = play();
		IMemoryData data = session.getMemoryData(MARK, false, null);
		List<String> rows = new ArrayList<String>();
		long created = -1;
		while (data.next()) {
			// Times are printed relative to object 1's creation.
			created = created < 0 ? data.getCreationTime() : created;
			rows.add(data.getIdentifier() + " " + data.getClassName() + " " + data.getSize() + " "
					+ (data.getCreationTime() - created) + " " + data.getURL() + " " + data.getAllocationTrace());
		}
		String trace = "\tat a:Root/build() [src;a;Root.as:7 ]";
		assertEquals(List.of("1 a:Root 10 0 file:///app.swf " + trace, "4 a:Child 40 3 file:///app.swf " + trace,
				"5 a:Leaf 60 5 file:///app.swf " + trace), rows);

		// object 2 lives from 1 ms to 4 ms after object 1; object 3 has no size and isn't listed
		assertEquals(Set.of(1L, 2L), ProfilerJobsTest.ids(session.getMemoryData(created + 2, false, null)));
		assertEquals(Set.of(1L, 2L, 4L), ProfilerJobsTest.ids(session.getMemoryData(created + 3, false, null)));
		// At +4 object 2's delete has taken effect, so an object deleted at the queried time
		// counts as gone.
		assertEquals(Set.of(1L, 4L), ProfilerJobsTest.ids(session.getMemoryData(created + 4, false, null)));
	}

	@Test
	void aSetOfIdsSelectsTheObjectsFoundAmongThem() throws Exception {
		objects();
		PlayerSession session = play();
		// 2 is dead at MARK and 99 never existed, so only 4 is found.
		assertEquals(Set.of(4L), ProfilerJobsTest.ids(session.getMemoryData(MARK, Set.of(2L, 4L, 99L), false, null)));
	}

	@Test
	void loiteringObjectsAreCreatedInTheRangeAndAliveAtItsEnd() throws Exception {
		objects();
		PlayerSession session = play();
		long created = ProfilerJobsTest.object(session, MARK, 1).getCreationTime();
		// Created from +1 to +5 are 2, 3, 4 and 5; 2 is dead by +5 and 3 has no size, leaving 4
		// and 5. Both ends count, as 5 at +5 and 4 at +3 show.
		assertEquals(Set.of(4L, 5L), ProfilerJobsTest.ids(session.getMemoryData(created + 1, created + 5, false, null)));
		assertEquals(Set.of(4L), ProfilerJobsTest.ids(session.getMemoryData(created + 3, created + 4, false, null)));
	}

	/** Root 1 holds 4, which holds 5; other 3 holds 5 too; primitive members refer to nothing. */
	private PlayerSession graph() throws IOException {
		objects();
		string(10, "child");
		string(11, "leaf");
		string(12, "count");
		string(13, "3");
		// A count of 4 entries follows, each an object id, its member count and its members;
		// object 5 comes last with none.
		wire.write(3); // MEMBERS
		wire.writeInt(4);
		member(1, 10, 4, 12);
		member(4, 11, 5, 12);
		member(3, 11, 5, 0);
		wire.writeInt(5);
		wire.writeInt(0);
		return play();
	}

	private void member(int object, int name, int reference, int primitive) throws IOException {
		wire.writeInt(object);
		// Each member is a name id, a kind byte and a value; a reference is an object id, and the
		// number names the string 13.
		wire.writeInt(primitive == 0 ? 1 : 2);
		wire.writeInt(name);
		wire.write(1);
		wire.writeInt(reference);
		if (primitive != 0) {
			wire.writeInt(primitive);
			wire.write(5); // a number
			wire.writeInt(13);
		}
	}

	@Test
	void pathsLeadToTheRootsThroughTheBackReferences() throws Exception {
		PlayerSession session = graph();
		// Only objects some member refers to have back references.
		assertEquals(Set.of(4L, 5L), session.getBackReferences(MARK, null).keySet()); // none for the numbers

		IMemoryData leaf = ProfilerJobsTest.object(session, MARK, 5);
		assertEquals(2, leaf.getBackReferences().size());
		// Leaf 5 reaches root 3 in one step and root 1 in two; false keeps only the shortest.
		assertEquals(Set.of(List.of(5L, 3L)), ProfilerJobsTest.paths(leaf.getShortestPaths(10, false)));
		assertEquals(Set.of(List.of(5L, 3L), List.of(5L, 4L, 1L)), ProfilerJobsTest.paths(leaf.getShortestPaths(10, true)));
		IMemoryData root = ProfilerJobsTest.object(session, MARK, 1);
		assertEquals(null, root.getBackReferences());
	}

	@Test
	void theRetainedSizeCountsWhatIsHeldOnlyThroughTheObject() throws Exception {
		PlayerSession session = graph();
		assertEquals(10 + 40, ProfilerJobsTest.object(session, MARK, 1).getRetainedSize()); // 5 is held by 3 too
		// Object 4 holds 5, but 3 holds 5 too, so 4 retains only itself.
		assertEquals(40, ProfilerJobsTest.object(session, MARK, 4).getRetainedSize());
	}

	private void string(int id, String s) throws IOException {
		wire.write(6);
		wire.writeUTF(s);
		wire.writeInt(id);
	}

	private void newObject(double microseconds, int[] trace, int id, int type, int size) throws IOException {
		wire.write(1);
		wire.writeDouble(microseconds);
		trace(trace);
		wire.writeInt(id);
		wire.writeInt(type);
		wire.writeInt(URL);
		wire.writeInt(size);
	}

	private void sample(double microseconds, int... trace) throws IOException {
		wire.write(0);
		wire.writeDouble(microseconds);
		trace(trace);
	}

	private void trace(int[] frames) throws IOException {
		wire.writeInt(frames.length / 3);
		for (int value : frames) {
			wire.writeInt(value);
		}
	}

	/** Runs a session over the messages written so far, as its thread does over a connection. */
	private PlayerSession play() {
		// The session reads the messages written up to now through this socket and stops at their
		// end.
		final byte[] messages = bytes.toByteArray();
		PlayerSession session = new PlayerSession(new Client(), new Socket() {
			public InetAddress getInetAddress() {
				return InetAddress.getLoopbackAddress();
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(messages);
			}

			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}
		});
		session.addLivePerformanceListener((time, stackTrace) -> samples.add(stackTrace.toString()));
		// The members message belongs to the current mark, so it is set before run; queries at
		// MARK then see that snapshot.
		session.currentMark = MARK;
		// run decodes all messages on this thread and returns at the end of input.
		session.run();
		return session;
	}

	private static void handle(PlayerSession session, byte[] messages) throws IOException {
		// Drives the protocol handler alone, without the session's run loop, so its exceptions
		// reach the caller.
		new ProtocolHandler(session, new ByteArrayInputStream(messages), OutputStream.nullOutputStream()).process();
	}
}
