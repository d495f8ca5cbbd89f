/*
 * Serves one profiling connection to a player and keeps what it reports. run() wraps the socket in
 * a ProtocolHandler whose process() loop calls back into this class with strings, samples, object
 * creations and deletions, SWF bytes, invocation counts and GC progress. getCounts and getMembers
 * send a request and set currentMark, and the countsDone and membersDone callbacks clear it again.
 * block polls for that clearing, so a new request waits for the previous one. Counts are stored
 * per mark and subtracted between two marks, and object sizes are kept by id until deletion. The
 * string table and counts are saved to and loaded from two files in a session directory, next to
 * what SessionBase stores.
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.LivePerformanceListener;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.StackTraceFast;
import com.adobe.flash.profiler.StackTraceLine;
import com.adobe.flash.profiler.internal.ondisk.StackTraceLineKey;
import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import flash.swf.Movie;
import flash.swf.MovieDecoder;
import flash.swf.TagDecoder;
import flash.util.IntMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Subclasses supply member snapshots through the abstract getMembers, members and removeMembers;
 * as a Runnable, run serves the connection until it ends.
 */
abstract public class AbstractPlayerSession extends SessionBase
	implements Runnable {
	
	// Files saved/restored with session
	private final static String COUNTS = "flex-profiler-counts"; //$NON-NLS-1$
	/**
	 * Both names are fixed file names inside the directory passed to save and load, so load reads
	 * exactly what save wrote there.
	 */
	private final static String STRING_TABLE = "flex-profiler-string-table"; //$NON-NLS-1$
	
	/**
	 * Used by prepareForMemorySnapshot: after this many one-second polls without done(), the GC
	 * request is sent again and the counter restarts.
	 */
	private final static int FB_WAIT_TIMEOUT = 30; // seconds to wait before polite GC poke-back
	/**
	 * Counts one-second polls; in prepareForMemorySnapshot only polls after startGC count, and
	 * both wait loops keep going past the limit while input is still available.
	 */
	private final static int PLAYER_WAIT_TIMEOUT = 60 ; // number of 1 sec tries to complete GC operations
	
	private Socket socket;
	private Control control;
	private InputStream in;
	private OutputStream out;
	/**
	 * run creates the streams and the handler from the socket, and run and close set them to null
	 * again, so a null protocolHandler means the connection is not or no longer being served.
	 */
	private ProtocolHandler protocolHandler;
	/**
	 * waiting is set before a GC request and cleared by done() or an I/O failure; playerStartGC is
	 * set by startGC; both are polled by prepareForMemorySnapshot.
	 */
	private boolean waiting;
	private boolean playerStartGC;
	protected boolean closed;
	/**
	 * Timestamp of the latest sample, new-object or delete callback; getCounts and getMembers use
	 * it as the mark of their request.
	 */
	private long currentTimestamp;
	/**
	 * Zero until the first StackTraceFast sample, then that sample's timestamp.
	 */
	private long firstSampleTimestamp;
	/**
	 * Non-null while a counts or members request is outstanding; set by getCounts and getMembers,
	 * cleared by countsDone, membersDone, or block after an I/O error.
	 */
	protected Long currentMark;
	/**
	 * For each mark, each function's invocation count as reported by the player.
	 */
	private Map<Long, Map<Function, Long>> timestampToCountsMap;
	/**
	 * Two-way string table filled by addString or readStringTable; each direction is locked on its
	 * own map.
	 */
	private IntMap idToStringMap;
	private Map<String, Integer> stringToIdMap;
	/**
	 * Object id to allocation size, kept from newObjectSample until deleteObjectSample removes it.
	 */
	private LongToIntMap idToSizeMap;
	
	/**
	 * Leaves the socket and the maps unset; readStringTable and readCounts create the string and
	 * counts maps, but idToSizeMap is only created by the other constructor.
	 */
	public AbstractPlayerSession(Client client)
	{
		super(client);
		control = new Control(this);
	}
	
	/**
	 * For a live connection; run then serves this socket.
	 */
	public AbstractPlayerSession(Client client, Socket socket)
	{
		super(client);
		this.socket = socket;
		control = new Control(this);
		timestampToCountsMap = new HashMap<Long, Map<Function, Long>>();
		idToStringMap = new IntMap();
		stringToIdMap = new HashMap<String, Integer>();
		idToSizeMap = new LongToIntMap(10000);
	}
	
	/**
	 * A reused id replaces its string in idToStringMap but leaves the old string still mapped to
	 * that id in stringToIdMap.
	 */
	void addString(int id, String string)
	{
		synchronized (idToStringMap)
		{
			idToStringMap.put(id, string);
		}
		synchronized (stringToIdMap)
		{
			stringToIdMap.put(string, new Integer(id));
		}
	}

	/**
	 * False once run or close has set the stream to null, so the wait loops then stop at their
	 * timeout instead of extending it.
	 */
	public boolean available() throws IOException
	{
		if (in != null)
		{
			if (in.available() > 0)
				return true;
		}
		return false;
	}
	
	// The block method blocks execution until currentMark is null.
	// The blocking thread essentially polls once per second for a change to currentMark.
	// If it is still waiting for a mark after PLAYER_WAIT_TIMEOUT seconds then it
	// pops an error message and leaves the mark set.

	protected void block(String failedMessage, ProgressMeter meter)
	{
		// Without a handler the connection is gone, so the user is told and PlayerSessionEndedRTE
		// unwinds the caller instead of leaving it waiting.
		if (protocolHandler != null)
		{
			try
			{
				int count = 0;
				// Example: with the mark still set and no input pending, the loop ends after 60
				// sleeps; while input keeps arriving it continues past 60, since the reply may
				// still be in the stream.
				while ((currentMark != null) && ((count < PLAYER_WAIT_TIMEOUT) || available()))
				{
	                if (meter != null)
	                {
	                	// Cancelling returns at once, leaving currentMark set and showing no
	                	// message.
	                	if (meter.isCanceled())
	                	{
	                		return;
	                	}
	                }
				    Thread.sleep(1000);
					Thread.yield();
					count++;
				}
			}
			catch (IOException e)
			{
				showErrorMessageToUser(failedMessage);
				GlobalLog.log(e.getLocalizedMessage(), e);
				// Clearing the mark after a read failure lets later requests go ahead.
				currentMark = null;
			}
			catch (InterruptedException e)
			{
			}
			// Still set here means the loop timed out or was interrupted; the mark is left set.
			if (currentMark != null)
			{
				showErrorMessageToUser(Messages.getString("AbstractPlayerSession.TimedOut") + failedMessage); //$NON-NLS-1$
			}
		}
		else
		{
			showErrorMessageToUser(Messages.getString("AbstractPlayerSession.PlayerConnectionClosed") + failedMessage); //$NON-NLS-1$
			throw new PlayerSessionEndedRTE();
		}
	}
	
	/**
	 * Thrown by block when there is no protocol handler; unchecked, so callers need not declare
	 * it.
	 */
	public class PlayerSessionEndedRTE extends RuntimeException {
		private static final long serialVersionUID = 1L;
    }
	
	/**
	 * Stores one function's count for the request getCounts started; getCounts creates the map for
	 * currentMark before sending, and a function reported twice keeps the last count.
	 */
	public void counts(QName className, QName functionName, long nCalls)
	{
		Function function;
		Map<Function, Long> functionToCountsMap;

		function = new Function(className, functionName);
		functionToCountsMap = timestampToCountsMap.get(currentMark);
		functionToCountsMap.put(function, new Long(nCalls));
	}
	
	/**
	 * Ends the counts reply, releasing block and with it the next request.
	 */
	public void countsDone()
	{
		currentMark = null;
	}
	
	/**
	 * Returns null for an unknown id when assertions are disabled; with them enabled it fails
	 * instead.
	 */
	public String getString(int id)
	{
		String s = null;

		synchronized (idToStringMap)
		{
			s = (String)idToStringMap.get(id);
		}
		assert s != null : "PlayerSession.getString: " + id + " not found"; //$NON-NLS-1$ //$NON-NLS-2$
		return s;
	}
	
	/**
	 * Returns -1 for an unknown string when assertions are disabled; with them enabled it fails
	 * instead.
	 */
	public int getStringId(String s)
	{
		int result = -1;
		Integer i = null;

		synchronized (stringToIdMap)
		{
			i = stringToIdMap.get(s);
		}
		assert i != null : "PlayerSession.getStringId: " + s + " not found"; //$NON-NLS-1$ //$NON-NLS-2$
		if (i != null)
			result = i;
		return result;
	}	
	
	/**
	 * Asks the player to collect garbage and waits for done(): the player gets FB_WAIT_TIMEOUT
	 * seconds to start, with the request re-sent each time that passes, and PLAYER_WAIT_TIMEOUT
	 * seconds once it reports startGC.
	 */
	private void prepareForMemorySnapshot(IProgressMonitor monitor)
	{
		if (protocolHandler != null)
		{
			try
			{
				// Reset both flags before the request so that startGC or done from an earlier request
				// cannot end this wait early, and a quick answer to this one is not lost.
				playerStartGC = false;
				waiting = true;
				protocolHandler.outForceGC();
				if (monitor != null)
				{
					monitor.setTaskName(Messages.getString("AbstractPlayerSession.WaitingForPlayerToRespond")); //$NON-NLS-1$
				}
				int count0 = 0, count1 = 0;
				// Example: if startGC never arrives, count1 stays 0, so the loop runs until
				// done(), an error or cancel, re-sending every 31 seconds; once startGC arrives it
				// ends after 60 more polls unless input is still available.
				while (waiting && ((count1 < PLAYER_WAIT_TIMEOUT) || available()) && ((monitor == null) || (!monitor.isCanceled()) ) )
				{
					Thread.sleep(1000);
					Thread.yield();
					if (++count0 > FB_WAIT_TIMEOUT)
					{
						protocolHandler.outForceGC();
						count0 = 0;
					}
					if (playerStartGC)
					{
						++count1;
						if (monitor != null)
						{
						    monitor.setTaskName(Messages.getString("Monitor.JobDescription")); //$NON-NLS-1$
						}
					}
				}
			}
			catch (IOException e)
			{
				showErrorMessageToUser(Messages.getString("AbstractPlayerSession.GarbageCollection")); //$NON-NLS-1$
				GlobalLog.log(e.getLocalizedMessage(), e);
				waiting = false;
			}
			catch (InterruptedException e)
			{
			}
			// On cancel it returns quietly; waiting may still be true, which the next call resets
			// before its own request.
			if ((monitor != null) && (monitor.isCanceled()))
			{
				return;
			}
			// Still waiting here means the player never finished, or the thread was interrupted.
			if (waiting)
			{
				showErrorMessageToUser(Messages.getString("AbstractPlayerSession.TimeOutDuringGC")); //$NON-NLS-1$
			}
		}
		else
			showErrorMessageToUser(Messages.getString("AbstractPlayerSession.PlayerConnectionClosedNoGC")); //$NON-NLS-1$
	}
	
	/**
	 * Called when the player finishes the forced GC; ends the wait in prepareForMemorySnapshot.
	 */
	void done()
	{
		waiting = false;
	}
	
	/**
	 * Switches that wait from its resend timer to the PLAYER_WAIT_TIMEOUT limit.
	 */
	public void startGC()
	{
		playerStartGC = true;
	}

	/**
	 * Registers an empty count map under the latest timestamp and asks the player for counts
	 * without waiting for the reply; the returned mark names that map, which is complete once
	 * countsDone clears currentMark.
	 */
	public long getCounts()
	{
		long mark;
		ProtocolHandler protocolHandler;

		// Waits for any earlier counts or members request so that its replies don't land under the
		// new mark.
		if (currentMark != null) {
			block(Messages.getString("AbstractPlayerSession.MarkBlocked"), null); //$NON-NLS-1$
		}
		currentMark = new Long(currentTimestamp);
		// Two requests with no timestamped callback in between share one timestamp, so the second
		// put replaces the earlier map.
		timestampToCountsMap.put(currentMark, new HashMap<Function, Long>());
		mark = currentMark.longValue();
		protocolHandler = getProtocolHandler();
		if (protocolHandler != null)
		{
			try
			{
				protocolHandler.outGetCounts();
			}
			catch (IOException e)
			{
				showErrorMessageToUser(Messages.getString("AbstractPlayerSession.InvocationCounts")); //$NON-NLS-1$
				GlobalLog.log(e.getLocalizedMessage(), e);
			}
		}
		else
		{
			// The mark is still returned, with an empty map, when the session is closed.
			showErrorMessageToUser(Messages.getString("AbstractPlayerSession.SessionClosedNoCounts")); //$NON-NLS-1$
		}
		return (mark);
	}

	/**
	 * For each function in the end map, gives its end count minus its start count, or the end
	 * count alone when the start map lacks it; example: 5 at start and 12 at end give 7, and
	 * functions only in the start map are left out.
	 */
	public Map<Function, Long> getCounts(long startTimestamp, long endTimestamp)
	{
		Map<Function, Long> startMap, endMap, map; 
		Long startInvocations, endInvocations;

		// Waits so the end map is complete before it is read.
		if (currentMark != null) {
			block(Messages.getString("AbstractPlayerSession.InvocationCounts"), null); //$NON-NLS-1$
		}
		startMap = timestampToCountsMap.get(new Long(startTimestamp));
		endMap = timestampToCountsMap.get(new Long(endTimestamp));
		if (startMap != null)
		{
			map = new HashMap<Function, Long>();
			for (Iterator<Function> i = endMap.keySet().iterator(); i.hasNext();)
			{
				Function function;
				
				function = i.next();
				startInvocations = startMap.get(function);
				endInvocations = endMap.get(function);
				if (startInvocations != null)
					map.put(function, new Long(endInvocations.longValue() - startInvocations.longValue()));
				else
					map.put(function, endInvocations);
			}
		}
		else
		{
			// Without a start map the stored end map itself is returned, not a copy, so changing
			// the result changes the stored data.
			map = endMap;
		}
		return (map);
	}
	
	public long getCurrentTimestamp()
	{
		return currentTimestamp;
	}
	
	public long getFirstSampleTimestamp()
	{
		return firstSampleTimestamp;
	}

	/**
	 * Forces a GC and waits for it before asking for members under a new mark; returns 0 without
	 * any request if the user cancels during the GC wait.
	 */
	public long getMembers(IProgressMonitor monitor)
	{
		long mark = 0;
		ProtocolHandler protocolHandler;
					
		if (currentMark != null)
		{
			block(Messages.getString("AbstractPlayerSession.MarkBlocked"), null); //$NON-NLS-1$
		}
		prepareForMemorySnapshot(monitor);
		if ((monitor != null) && (monitor.isCanceled()))
		{
			return (mark);
		}
		// Unlike getCounts no map is created here; the subclass's members callback stores the data
		// for this mark.
		currentMark = new Long(currentTimestamp);
		mark = currentMark.longValue();
		protocolHandler = getProtocolHandler();
		if (protocolHandler != null)
		{
			try
			{
				protocolHandler.outGetMembers();
			} 
			catch (IOException e)
			{
				showErrorMessageToUser(Messages.getString("PlayerSession.UnableToGetObjectReferences")); //$NON-NLS-1$
				GlobalLog.log(e.getLocalizedMessage(), e);
			}
		}
		else
		{
			showErrorMessageToUser(Messages.getString("AbstractPlayerSession.SessionClosedNoReferences")); //$NON-NLS-1$
		}
		return (mark);
	}

	/**
	 * Runs the dialog on the UI thread with syncExec, so the calling thread waits until the user
	 * dismisses it.
	 */
	public void showErrorMessageToUser(final String string)
	{
		Display display;
		
		display = Display.getDefault();
		if (display == null)
		    return;
		display.syncExec(
			new Runnable()
			{
				public void run()
				{
					IWorkbenchWindow window;
					IWorkbench workbench;
					
					workbench = PlatformUI.getWorkbench();
					window = workbench.getActiveWorkbenchWindow();
					// Falls back to the plugin's shell when no workbench window is active.
					if (window != null)
					{
						MessageDialog.openError(window.getShell(), Messages.getString("AbstractPlayerSession.Error"), string); //$NON-NLS-1$
					}
					else
						MessageDialog.openError(ProfilerPlugin.getShell(), Messages.getString("AbstractPlayerSession.Error"), string); //$NON-NLS-1$
					   
				}
			}
		);
	}
	
	/**
	 * Implemented by subclasses to return the member data recorded for a mark.
	 */
	public abstract Map<Long, NameValuePairs> getMembers(long mark, ProgressMeter progressMeter);

	public ProtocolHandler getProtocolHandler()
	{
		return (protocolHandler);
	}

	/**
	 * Registers the session under a new Info, then serves the socket until process() returns or
	 * throws; the finally block closes everything, unregisters the session and tells listeners of
	 * the disconnect.
	 */
	public void run()
	{	
		String hostname;

		// Loopback peers are shown with a localized name instead of a resolved host name.
		if (socket.getInetAddress().isLoopbackAddress())
		{
			hostname = Messages.getString("PlayerSession.localHost"); //$NON-NLS-1$
		}
		else
		{
			hostname = socket.getInetAddress().getHostName();
		}
		info = new Info(client.getIdentifier(), hostname);
		client.sessions.put(info, this);
		try
		{
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			protocolHandler = new ProtocolHandler(this, in, out);
			protocolHandler.process();
		}
		catch (SocketException e)
		{
			// close() sets closed before shutting the socket, so the error that follows is only
			// shown when the session was not closed on purpose.
			if (!closed)
				this.showErrorMessageToUser(Messages.getString("SocketClosed.closed")); //$NON-NLS-1$
		}				
		catch (Exception e)
		{
			if (!closed)
				GlobalLog.log(null, e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					in = null;
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					out = null;
				}
			}
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					socket = null;
				}
			}
			// Runs even when the connection failed, removing the entry that was registered at the
			// start.
			client.sessions.remove(info);
			protocolHandler = null;
			// Listeners hear of a disconnect only if an application was set, which swf does for a
			// debug movie, matching its playerConnected call.
			if (info != null && info.getApplication() != null)
			{
				ConnectionListener l;
				for (int i = 0, size = client.listeners.size(); i < size; i++)
				{
					l = client.listeners.get(i);
					l.playerDisconnected(info, this);
				}
			}
		}
	}
	
	public Control getSessionControl()
	{
		return control;
	}

	/**
	 * Sets closed before closing the streams so the exception run then gets is not shown to the
	 * user; fields already null are skipped.
	 */
	public void close()
	{
		closed = true;
		control.terminate();
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
			finally
			{
				in = null;
			}
		}
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
			}
			finally
			{
				out = null;
			}
		}
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
			finally
			{
				socket = null;
			}
		}
		super.close();
	}
	
	protected boolean match(QName[] classNames, QName[] functionNames, StackTrace stackTrace, int from)
	{
		boolean flag = true;
		
		// Fewer remaining lines than names means no match.
		if (classNames.length <= stackTrace.getLineCount() - from)
		{
			// Walk the stack from 'from' onward while walking the names from last to first
			for (int i = classNames.length - 1, j = from; i >= 0; i--, j++)
			{
				QName className;
				QName functionName;

				className = stackTrace.getClassName(j);
				functionName = stackTrace.getFunctionName(j);
				if (((classNames[i] == null) != (className == null)) ||
				    (classNames[i] != null && !classNames[i].equals(className)) ||
				    !functionNames[i].equals(functionName))
				{
					flag = false;
				}
			}
		}
		else
		{
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Implemented by subclasses to store one member's statistics under a mark.
	 */
	public abstract void members(long mark, NameValuePairs statistics);
	
	/**
	 * Ends a members reply, clearing the mark that block waits on.
	 */
	public void membersDone()
	{
		currentMark = null;
	}
	
	/**
	 * Throws unless both arrays are present and of equal length, which match relies on when it
	 * indexes functionNames with classNames' index.
	 */
	protected void preparePerformanceDataArgs(QName[] classNames, QName[] functionNames)
	{
		if (classNames == null)
			throw new IllegalArgumentException("classNames must not be null."); //$NON-NLS-1$
		if (functionNames == null)
			throw new IllegalArgumentException("functionNames must not be null."); //$NON-NLS-1$
		if (classNames.length != functionNames.length)
			throw new IllegalArgumentException("classNames and functionNames must be the same length."); //$NON-NLS-1$
	}

	/**
	 * Empty here; only the StackTraceFast overload records timestamps and notifies listeners.
	 */
	protected void sample(long timestamp, StackTrace stackTrace)
	{
		
	}

	/**
	 * A sample with timestamp 0 leaves firstSampleTimestamp at 0, so the next sample sets it.
	 */
	protected void sample(long timestamp, StackTraceFast stackTrace)
	{
		if (firstSampleTimestamp == 0)
			firstSampleTimestamp = timestamp;
		currentTimestamp = timestamp;

		LivePerformanceListener l;
		for (int i = 0, size = performanceListeners.size(); i < size; i++)
		{
			l = performanceListeners.get(i);
			l.sample(timestamp, stackTrace);
		}		
	}
	
	protected void newObjectSample(long timestamp, StackTrace stackTrace, long id, String type, 
			                       String url, int size)
	{
		
	}
	
	/**
	 * Records the size by id for the later delete; a size of 0 is not stored, so that delete keeps
	 * the size the player sends.
	 */
	protected void newObjectSample(long timestamp, StackTraceFast stackTrace, long id, String type, 
            String url, int size)
	{
		QName qName;
		currentTimestamp = timestamp;
		qName = QNameUtil.typeToQName(type);
		if (size != 0)
			idToSizeMap.put(id, size);
		LiveMemoryListener l;
		for (int i = 0, listenerSize = memoryListeners.size(); i < listenerSize; i++)
		{
			l = memoryListeners.get(i);
			l.newObject(id, qName, size);
		}
	}
	
	protected void deleteObjectSample(long timestamp, long id, int size)
	{
		currentTimestamp = timestamp;
		
		// The size recorded at creation wins; -1 is treated as no entry, and then the size from
		// the player is used.
		int newObjectSize = idToSizeMap.remove(id);
		if (newObjectSize != -1)
			size = newObjectSize;
		LiveMemoryListener l;
		for (int i = 0, listenerSize = memoryListeners.size(); i < listenerSize; i++)
		{
			l = memoryListeners.get(i);
			l.deleteObject(id, timestamp, size);
		}
	}
	
	/**
	 * Drops a mark's counts; getCounts(start, end) with that mark then finds no map.
	 */
	public void removeCounts(long mark)
	{
		this.timestampToCountsMap.remove(new Long(mark));
	}
	
	public abstract void removeMembers(long mark);
	
	/**
	 * Parses the SWF the player sent and adds its definitions to info; on the first SWF a debug
	 * movie becomes the application and connects listeners, while any other movie closes the
	 * session.
	 */
	void swf(String url, byte[] bytes)
		throws IOException
	{
		boolean debugMovie = false;
		
		url = this.adjustURL(url);
		Movie movie = new Movie();
		new TagDecoder(new ByteArrayInputStream(bytes)).parse(new MovieDecoder(movie));
		debugMovie = movie.enableDebugger != null;
		MovieMetaData metadata = new MovieMetaData();
		metadata.process(movie);
		info.processDefinitions(metadata);
		boolean first = info.getApplication() == null;
		if (first)
		{
			if (debugMovie)
			{
				info.setApplication(url);
				// Prefer the URL last entered by the user, if any
				ProfilerPlugin profilerPlugin;
				
				profilerPlugin = ProfilerPlugin.getDefault();
				String appURL = profilerPlugin.getLastURL();
				info.setApplication(appURL != null ? appURL : url);
				info.setProject(profilerPlugin.getLastProject());
				// Clearing the stored URL and project makes them apply to this connection only.
				profilerPlugin.setLastURL(null);
				profilerPlugin.setLastProject(null);
				ConnectionListener l;
				// first is true throughout this loop, so every listener is told.
				for (int i = 0, size = client.listeners.size(); first && i < size; i++)
				{
					l = client.listeners.get(i);
					l.playerConnected(info);
				}
			}
			else
			{
				GlobalLog.log(Messages.getString("InvalidMovieType.NonDebugMovie")); //$NON-NLS-1$
				// close sets closed, so run does not report the resulting socket error, and info
				// is nulled so run's finally sends no disconnect.
				close();
				client.sessions.remove(info);
				info = null;
			}
		}
	}
	
	private String adjustURL(String url)
	{
		String app = url;
		if (app != null)
		{
			app = URLDecoder.decode(app);
			if (app.startsWith("file:///")) //$NON-NLS-1$
			{
				String path = app.substring("file:///".length()); //$NON-NLS-1$
				int index = path.indexOf("|"); //$NON-NLS-1$
				if (index != -1)
				{
					app = "file:///" + path.substring(0, index) + ":" + path.substring(index + 1); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return app;
	}
	
	/**
	 * Reads the base session first, then the string table before the counts; a missing or short
	 * file is logged and keeps whatever was read so far.
	 */
	public void load(File directory, ProgressMeter monitor)
		throws IOException
	{
		super.load(directory, monitor);
		assert directory.exists() && directory.isDirectory();
		readStringTable(directory);
		readCounts(directory);
	}
	
	private void readCounts(File directory)
	{
		// Replaced before reading, so counts already held are dropped even when the file cannot be
		// read.
		timestampToCountsMap = new HashMap<Long, Map<Function, Long>>();
		DataInputStream in = null;
		try
		{
			{
				File file;

				file = new File(directory, COUNTS);
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				// Layout written by writeCounts: the mark count, then for each mark its timestamp,
				// its function count and, per function, a flag, an optional class namespace and
				// local name, the function namespace and local name, and the count.
				int size = in.readInt();
				for (int i = 0; i < size; i++)
				{
					long mark;
					Map<Function, Long> functionToCountsMap;
					
					mark = in.readLong();
					functionToCountsMap = new HashMap<Function, Long>();
					timestampToCountsMap.put(new Long(mark), functionToCountsMap);
					int size2 = in.readInt();
					for (int j = 0; j < size2; j++)
					{
						boolean hasClassName;
						QName className, functionName;
					 	Function function;
					 	
					 	className = null;
						hasClassName = in.readBoolean();
						if (hasClassName)
						{
							// The two readUTF calls in one argument list run left to right,
							// namespace then local part, matching writeCounts.
							className = QNamePool.getQName(in.readUTF(), in.readUTF());
						}
						functionName = QNamePool.getQName(in.readUTF(), in.readUTF());
						function = new Function(className, functionName);
						functionToCountsMap.put(function, new Long(in.readLong()));
					}
				}
			}
		}
		catch (IOException e)
		{
			GlobalLog.log(e.getLocalizedMessage(), e);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void readStringTable(File directory)
	{
		idToStringMap = new IntMap();
		stringToIdMap = new HashMap<String, Integer>();
		DataInputStream in = null;
		try
		{
			{
				File file;
				
				file = new File(directory, STRING_TABLE);
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				// Layout written by writeStringTable: the entry count, then each int id followed
				// by its UTF string.
				int size = in.readInt();
				for (int i = 0; i < size; i++)
				{
					int id;
					String string;
					
					id = in.readInt();
					string = in.readUTF();
					idToStringMap.put(id, string);
					stringToIdMap.put(string, new Integer(id));
				}
			}
		}
		catch (IOException e)
		{
			GlobalLog.log(e.getLocalizedMessage(), e);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Writes the string table and then the counts after the base session; errors inside either
	 * write are logged, not thrown, so save can return with a partial file.
	 */
	public void save(File directory, ProgressMeter monitor)
		throws IOException
	{
		super.save(directory, monitor);
		assert directory.exists() && directory.isDirectory();
		writeStringTable(directory);
		writeCounts(directory);
	}
	
	// Write out the timestampToCountsMap Map.
	
	private void writeCounts(File directory)
	{
		DataOutputStream out = null;
		try
		{
			{
				File file;

				file = new File(directory, COUNTS);
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				out.writeInt(timestampToCountsMap.size());
				for (Iterator<Map.Entry<Long, Map<Function, Long>>> i0 = timestampToCountsMap.entrySet().iterator(); i0.hasNext();)
				{
					Map.Entry<Long, Map<Function, Long>> e0 = i0.next();
					Long mark = e0.getKey();
					Map<Function, Long> functionToCountsMap = e0.getValue();
					out.writeLong(mark.longValue());
					out.writeInt(functionToCountsMap.size());
					for (Iterator<Map.Entry<Function, Long>> i1 = functionToCountsMap.entrySet().iterator(); i1.hasNext();)
					{
						Map.Entry<Function, Long> e1 = i1.next();
						Function function = e1.getKey();
						QName className = function.getClassName();
						// The flag tells readCounts whether a class name follows; functions
						// without a class are read back with a null class name.
						if (className != null)
						{
							out.writeBoolean(true);
							out.writeUTF(className.getNamespaceURI());
							out.writeUTF(className.getLocalPart());
						}
						else
						{
							out.writeBoolean(false);
						}
						QName functionName = function.getFunctionName();
						out.writeUTF(functionName.getNamespaceURI());
						out.writeUTF(functionName.getLocalPart());
						Long nCalls = e1.getValue();
						out.writeLong(nCalls.longValue());
					}
				}				
			}
		}
		catch (IOException e)
		{
			GlobalLog.log(e.getLocalizedMessage(), e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	// Write out the StringTable HashMap.
	
	private void writeStringTable(File directory)
	{
		DataOutputStream out = null;
		try
		{
			File file = new File(directory, STRING_TABLE);
			out = new DataOutputStream(
				new BufferedOutputStream(
					new FileOutputStream(file)));
			out.writeInt(idToStringMap.size());
			// IntMap entries are iterated as Map.Entry with Integer keys and String values, the
			// types addString put in.
			for (Iterator<?> i = idToStringMap.iterator(); i.hasNext(); )
			{
				Map.Entry<?, ?> element = (Map.Entry<?, ?>)i.next();
				Integer id = (Integer)element.getKey();
				String name = (String)element.getValue();
				out.writeInt(id.intValue());
				out.writeUTF(name);
			}
		}
		catch (IOException e)
		{
			GlobalLog.log(e.getLocalizedMessage(), e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e) {}
		}
	}

	/**
	 * Keeps one StackTraceLine per StackTraceLineKey so equal keys can share a line object; filled
	 * only through putElement.
	 */
	private Map<StackTraceLineKey, StackTraceLine> pool = new HashMap<StackTraceLineKey, StackTraceLine>();
	
	/**
	 * Returns null when no line was stored for that key.
	 */
	public StackTraceLine get(StackTraceLineKey element) {
		return pool.get(element);
	}
	
	public void putElement(StackTraceLineKey element, StackTraceLine line) {
		pool.put(element, line);
	}
}
