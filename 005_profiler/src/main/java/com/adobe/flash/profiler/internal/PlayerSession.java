package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.LivePerformanceListener;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.messages.InvalidMovieType;
import com.adobe.flash.profiler.messages.SocketClosed;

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

/**
 * The PlayerSession represents a connection between the stand-alone profiler
 * and the Flash Player.
 */
public abstract class PlayerSession extends SessionBase implements Runnable
{
    /**
     * The default name of the file used to store invocation counts of serialized sessions
     */
    private static final String COUNTS = "flex-profiler-counts";

    /**
     * The default name of the file used to store string definitions to serialized sessions
     */
    private static final String STRING_TABLE = "flex-profiler-string-table";

    /**
     * The socket through which communication with the player passes
     */
    private Socket socket;

    /**
     * The session control object
     */
    private Control control;

    /**
     * The stream used to receive messages from the Flash Player
     */
    private InputStream in;
    
    /**
     * The stream used to send messages to the Flash Player
     */
    private OutputStream out;

    /**
     * The protocol handler
     */
    private ProtocolHandler protocolHandler;

    /**
     * True if the player session is waiting for a response from the player.
     */
    private boolean waiting;

    /**
     * True if the player session's streams have been closed
     */
    protected boolean closed;

    /**
     * The current timestamp
     */
    private long currentTimestamp;

    /**
     * The first timestamp
     */
    private long firstSampleTimestamp;
    
    /**
     * The most recent mark (used for invocation counts)
     */
    protected Long currentMark;

    /**
     * Map timestamp to a map mapping functions to invocation counts
     */
    private Map timestampToCountsMap;
    
    /**
     * Map id (int) to string (preserve the string ids used in a captured application)
     */
    private IntMap idToStringMap;

    /**
     * Map string to id (integer). Used to test a string existence
     */
    private Map stringToIdMap;
        
    /**
     * Map id (long) to size (int)
     */
    private LongToIntMap idToSizeMap;

    /**
     * Constructor
     */
    public PlayerSession(Client client)
    {
        // With this constructor the count, string and size maps stay null; load() assigns the
        // string and count maps.
        super(client);
        this.control = new Control(this);
    }
    
    /**
     * Constructor
     */
    public PlayerSession(Client client, Socket socket)
    {
        super(client);
        this.socket = socket;
        this.control = new Control(this);
        this.timestampToCountsMap = new HashMap();
        this.idToStringMap = new IntMap();
        this.stringToIdMap = new HashMap();
        this.idToSizeMap = new LongToIntMap();
    }
 
    /**
     * Add a string with the specified id to both lookup tables.
     */
    void addString(int id, String string)
    {
        // Each map is locked separately, so a reader may briefly see a string in one map before it
        // is in the other.
        synchronized(this.idToStringMap) {
	    this.idToStringMap.put(id, string);
        }
	synchronized(this.stringToIdMap) {
	    this.stringToIdMap.put(string, new Integer(id));
        }
    }

    /**
     * Return true if bytes should be available to read from the socket
     * @return if bytes should be available to read
     * @throws IOException
     */
    public boolean available() throws IOException
    {
        // False when the session is not connected, as in a loaded session or after close.
        return this.in != null && this.in.available() > 0;
    }

    /**
     * Block until the client responds or the wait times out.
     * @param failedMessage message to log when the operation times out
     */
    protected void block(String failedMessage)
    {
        if (this.protocolHandler != null)
        {
            try
            {
                // Waits in one-second steps while a mark is outstanding: at most 60 seconds, but
                // past that it keeps waiting as long as unread bytes remain on the socket. With 3
                // bytes still pending at count 60, the loop sleeps again and only stops once the
                // input is drained or the mark clears.
                for (int count = 0; this.currentMark != null && (count < 60 || available()); count++)
                {
                    Thread.sleep(1000);
                    Thread.yield();
                }
            }
            catch (IOException ex)
            {
                log(failedMessage);
                log(ex);

                // An I/O failure abandons the outstanding mark so later requests are not blocked
                // behind it.
                this.currentMark = null;
            }
            catch (InterruptedException ex)
            {
                // stop waiting
            }

            // A mark still set here means neither countsDone nor membersDone arrived within the
            // wait.
            if (this.currentMark != null)
            {
                log("Timed out.  " + failedMessage);
            }
        }
        else
        {
            log("Flash Player connection closed.  " + failedMessage);
        }
    }

    /**
     * Called by the protocol handler to send the invocation counts to the client.
     * @param className function's class name
     * @param functionName function's function name
     * @param counts function's invocation count
     */
    public void counts(QName className, QName functionName, long counts)
    {
        Function function = new Function(className, functionName);

        // The inner map for the current mark must already exist, put there by getCounts(); counts
        // arriving with no outstanding mark find no map here.
        Map functionToCountsMap = (Map)this.timestampToCountsMap.get(this.currentMark);
        functionToCountsMap.put(function, new Long(counts));
    }

    /**
     * Called by the protocol handler to signal that the invocation counts have
     * been received.
     */
    public void countsDone()
    {
        this.currentMark = null;
    }

    /**
     * Thread-safe lookup of a string by its id.
     */
    public String getString(int id)
    {
        String result = null; 
	synchronized(this.idToStringMap) {
            result = (String)this.idToStringMap.get(id);
        }
        // Without assertions, an unknown id yields null.
        assert result != null : "PlayerSession.getString: " + id + " not found";
        return result;
    }

    /**
     * Thread-safe lookup of a string's id.
     */      
    public int getStringId(String str)
    {
        int result = -1;
	Integer i = null;
	synchronized(this.stringToIdMap) {
            i = (Integer)this.stringToIdMap.get(str);
        }
        // Without assertions, an unknown string yields -1.
        assert i != null : "PlayerSession.getStringId: " + str + " not found";
        if (i != null) {
            result = i.intValue();
        }
        return result;
    }
    	
    /**
     * Force a garbage collection.
     */
    private void prepareForMemorySnapshot()
    {
        if (this.protocolHandler != null)
        {
            try
            {
                this.protocolHandler.outForceGC();

                // Set only after the request is sent. done() clears it when the player answers,
                // and the loop below uses the same 60-second rule as block().
                this.waiting = true;

                for (int count = 0; this.waiting && (count < 60 || available());  count++)
                {
                    Thread.sleep(1000);
                    Thread.yield();
                }
            }
            catch (IOException ex)
            {
                log("Unable to force a garbage collection.");
                log(ex);

                this.waiting = false;
            }
            catch (InterruptedException ex)
            {
                // stop waiting
            }


            if (this.waiting)
            {
                log("Timed out while forcing a garbage collection.");
            }
        }
        else
        {
            log("Flash Player connection closed.  Unable to force a garbage collection.");
        }
    }

    /**
     * Called to send the result of a force garbage collection to the client.
     */
    void done()
    {
        this.waiting = false;
    }

    /**
     * Request the invocation counts.  Sends a request to the client and returns
     * a timestamp which identifies the invocation count map.
     * @return timestamp which identifies invocation count map
     */
    public long getCounts()
    {
        if (this.currentMark != null)
        {
            // Only one mark may be outstanding at a time, since counts and members replies are
            // both filed under currentMark.
            block("Mark blocked by previous operation.");
        }

        // The mark is the timestamp of the latest sample or object event. The empty map is
        // registered before the request goes out, so counts() always finds it, whichever thread
        // delivers the reply.
        this.currentMark = new Long(this.currentTimestamp);
        this.timestampToCountsMap.put(this.currentMark, new HashMap());

        long result = this.currentMark.longValue();

        ProtocolHandler protocolHandler = getProtocolHandler();

        if (protocolHandler != null)
        {
            try
            {
                protocolHandler.outGetCounts();
            }
            catch (IOException ex)
            {
                log("Unable to get invocation counts.");
                log(ex);
            }
        }
        else
        {
            log("Flash Player connection closed.  Unable to get invocation counts.");
        }

        return result;
    }

    /**
     * Get a map of function to invocation counts of the difference between the
     * maps identified by the two timestamps.
     * @param startTimestamp timestamp which identifies the start invocation count map
     * @param endTimestamp timestamp which identifies the end invocation count map
     * @return map of function to invocation counts of the difference
     */
    public Map getCounts(long startTimestamp, long endTimestamp)
    {
        if (this.currentMark != null)
        {
            block("Unable to get invocation counts.");
        }

        // Returns a map of end minus start per function, taken over the functions in the end map
        // only. With start {f=4} and end {f=10, g=2}, the result is {f=6, g=2}; functions only in
        // the start map are dropped.
        Map startCountsMap = (Map)this.timestampToCountsMap.get(new Long(startTimestamp));
        Map endCountsMap = (Map)this.timestampToCountsMap.get(new Long(endTimestamp));

        Map result;

        if (startCountsMap != null)
        {
            result = new HashMap();

            // The end map must exist whenever the start map does, or this iteration has nothing to
            // walk.
            for (Iterator i = endCountsMap.keySet().iterator(); i.hasNext(); )
            {
                Function function = (Function)i.next();
                Long startCounts = (Long)startCountsMap.get(function);
                Long endCounts = (Long)endCountsMap.get(function);

                if (startCounts != null)
                {
                    result.put(function, new Long(endCounts.longValue() - startCounts.longValue()));
                }
                else
                {
                    result.put(function, endCounts);
                }
            }
        }
        else
        {
            // With no start map, the stored end map itself is returned, not a copy, so changes
            // made by the caller reach the session's record.
            result = endCountsMap;
        }

        return result;
    }

    /**
     * Get the current timestamp. Compare to getFirstSampleTimestamp to get
     * an execution time for the captured application.
     * @return current timestamp.
     */
    public long getCurrentTimestamp()
    {
        return this.currentTimestamp;
    }

    /**
     * Get the timestamp of the first sample.  See getCurrentTimestamp.
     * @return timestamp of the first sample
     */
    public long getFirstSampleTimestamp()
    {
        return this.firstSampleTimestamp;
    }

    /**
     * Request a memory snapshot. This results in a list of live objects being
     * sent to the client. This is an asynchronous operation.
     * @return timestamp which serves as an identifier for the memory snapshot.
     */
    public long getMembers()
    {
        if (this.currentMark != null)
        {
            block("Mark blocked by previous operation.");
        }

        // Garbage is collected, with a wait for the player's reply, before the mark is set. This
        // way dead objects are not reported as live, and block() is not confused by a mark set too
        // early.
        prepareForMemorySnapshot();

        // The mark stays set until membersDone(), so the next getCounts or getMembers call waits
        // for this snapshot.
        this.currentMark = new Long(this.currentTimestamp);
        long result = this.currentMark.longValue();

        ProtocolHandler protocolHandler = getProtocolHandler();

        if (protocolHandler != null)
        {
            try
            {
                protocolHandler.outGetMembers();
            }
            catch (IOException ex)
            {
                log("Unable to get object references.");
                log(ex);
            }
        }
        else
        {
            log("Flash Player connection closed.  Unable to get object references.");
        }

        return result;
    }

    /**
     * Get the list of live objects from a memory snapshot. The mark parameter
     * identifies the memory snapshot.
     * @param mark timestamp which serves as an identifier for the memory snapshot.
     * @param progressMeter the progress meter
     * @return the list of live objects
     */
    public abstract Map getMembers(long mark, ProgressMeter progressMeter);

    /**
     * Utility method to return a player session's protocol handler.  Returns null
     * if the player session is not connected.
     * @return the protocol handler
     */
    public ProtocolHandler getProtocolHandler()
    {
        return this.protocolHandler;
    }

    /**
     * Called by the client when a socket connection to the Flash Player has been established.
     */
    public void run()
    {
        String hostname = this.socket.getInetAddress().getHostName();

        // The session is published under its info as soon as the socket is accepted, before any
        // SWF has been checked.
        this.info = new Info(this.client.getIdentifier(), hostname );
	// Now that we have a valid info object, publish the active session
	this.client.sessions.put(this.info, this);

        try
        {
            this.in = new BufferedInputStream(this.socket.getInputStream());
            this.out = new BufferedOutputStream(this.socket.getOutputStream());

            this.protocolHandler = new ProtocolHandler(this, this.in, this.out);

            // block for the duration of the session
            this.protocolHandler.process();
        }
        catch (SocketException ex)
        {
            // the stream was closed from below; this is benign if the session was closed
            if (!this.closed)
            {
                log(new SocketClosed());
            }
        }
        catch (Exception ex)
        {
            // the stream was closed from below; this is benign if the session was closed
            if (!this.closed)
            {
                log(ex);
            }
        }
        finally
        {
            if (this.in != null)
            {
                try
                {
                    this.in.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
                finally
                {
                    this.in = null;
                }
            }

            if (this.out != null)
            {
                try
                {
                    this.out.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
                finally
                {
                    this.out = null;
                }
            }

            if (this.socket != null)
            {
                try
                {
                    this.socket.close();
                }
                catch (Exception ex)
                {
                    // ignore
                }
                finally
                {
                    this.socket = null;
                }
            }

            // Listeners hear of a disconnect only if a debuggable application was accepted, and so
            // received playerConnected.
            this.client.sessions.remove(info);
            this.protocolHandler = null;
            
            // notify listeners of disconnection if player was actually connected to an app.
            if ((this.info != null) && (this.info.getApplication() != null)) {
                int i = 0;
            	int size = this.client.listeners.size();
            	for (; i < size; i++)
            	{
                    ConnectionListener l = (ConnectionListener)this.client.listeners.get(i);
                    l.playerDisconnected(this.info, this);
            	}
            }
        }
    }

    /**
     * Get the session control object.
     */
    public Control getSessionControl()
    {
        return this.control;
    }

    /**
     * Close the connection to the Flash Player.
     */
    public void close()
    {
        // Set first so the blocked reader in run() treats the resulting socket exception as
        // expected.
        this.closed = true;

        this.control.terminate();

        if (this.in != null)
        {
            try
            {
                this.in.close();
            }
            catch (Exception ex)
            {
                // ignore
            }
            finally
            {
                this.in = null;
            }
        }

        if (this.out != null)
        {
            try
            {
                this.out.close();
            }
            catch (Exception ex)
            {
                // ignore
            }
            finally
            {
                this.out = null;
            }
        }

        if (this.socket != null)
        {
            try
            {
                this.socket.close();
            }
            catch (Exception ex)
            {
                // ignore
            }
            finally
            {
                this.socket = null;
            }
        }

        super.close();
    }

    /**
     * @param classNames function classNames
     * @param functionNames functionNames function names
     * @param stackTrace the stack trace
     * @param offset the candidate stack offset
     * @return true if the stack matches the specified classNames and functionNames at
     * the specified offset
     */
    protected boolean match(QName[] classNames, QName[] functionNames, StackTrace stackTrace, int offset)
    {
        boolean result = true;

        // The pattern must fit within the stack lines from offset onward. With 5 lines, offset 3
        // and 3 names, it cannot fit, so the result is false.
        if (classNames.length > stackTrace.getLineCount() - offset)
        {
            result = false;
        }
        else
        {
            // Patterns are matched in reverse: the last element of classNames and functionNames is
            // compared with stack line offset, the one before it with offset+1, and so on.
            for (int i = offset, j = classNames.length - 1; j >= 0; i++, j--)
            {
                QName currentClassName = stackTrace.getClassName(i);
                QName currentFunctionName = stackTrace.getFunctionName(i);

                // A null class name in the pattern matches only a stack line that has no class;
                // function names must always be equal.
                if (((classNames[j] == null) != (currentClassName == null)) ||
                    (classNames[j] != null && !classNames[j].equals(currentClassName)) ||
                    !functionNames[j].equals(currentFunctionName))
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Called by the protocol handler when part of the live object list is received.
     * @param mark timestamp which identifies the complete live object list
     * @param nameValuePairs the part of the live object list received
     */
    public abstract void members(long mark, NameValuePairs nameValuePairs);

    /**
     * Called by the protocol handler when the live object list has been received.
     */
    public void membersDone()
    {
        this.currentMark = null;
    }

    /**
     * Throws an illegal argument exception for invalid function names and class names
     * @param classNames function classNames
     * @param functionNames functionNames function names
     */
    protected void preparePerformanceDataArgs(QName[] classNames, QName[] functionNames)
    {
        if (classNames == null)
        {
            throw new IllegalArgumentException("classNames must not be null.");
        }

        if (functionNames == null)
        {
            throw new IllegalArgumentException("functionNames must not be null.");
        }

        if (classNames.length != functionNames.length)
        {
            throw new IllegalArgumentException("classNames and functionNames must be the same length.");
        }
    }

    /**
     * Called by the protocol handler to add a stack trace sample.  Passes the
     * sample to each of the performance listeners.
     * @param timestamp the timestamp of the sample
     * @param stackTrace the stack trace
     */
    protected void sample(long timestamp, StackTrace stackTrace)
    {
        // Zero means no sample yet. The first sample's timestamp is kept for the rest of the
        // session so elapsed time can be measured against it.
        if (this.firstSampleTimestamp == 0L)
        {
            this.firstSampleTimestamp = timestamp;
        }
        
        this.currentTimestamp = timestamp;
        
        int size = this.performanceListeners.size();
        
        for (int i = 0; i < size; i++)
        {
        	LivePerformanceListener l = (LivePerformanceListener)this.performanceListeners.get(i);
        	l.sample(timestamp, stackTrace);
        }
    }

    /**
     * Called by the protocolHandler to add a live object
     * @param timestamp timestamp of the object's creation
     * @param stackTrace the stack trace
     * @param id live object's id
     * @param type live object's class name
     * @param url live object's URL
     * @param size live object's size
     */
    protected void newObjectSample(long timestamp, StackTrace stackTrace, long id, String type, String url, int size)
    {
        this.currentTimestamp = timestamp;

        QName qName = QNameUtil.typeToQName(type);

        // Objects reported with size 0 are not recorded, so their deletion falls back to the size
        // passed with the delete event.
        if (size != 0)
        {
            this.idToSizeMap.put(id, size);
        }

        for (int j = 0, memoryListenersSize = this.memoryListeners.size(); j < memoryListenersSize; j++)
        {
        	LiveMemoryListener l = (LiveMemoryListener)this.memoryListeners.get(j);
        	l.newObject(id, qName ,url, timestamp, size, stackTrace);
        }
    }

    /**
     * Called by the protocolHandler to remove a live object
     * @param timestamp timestamp of the object's deletion
     * @param id live object's id
     * @param size live object's size
     */
    protected void deleteObjectSample(long timestamp, long id, int size)
    {
        this.currentTimestamp = timestamp;

        // A return of -1 means no size was recorded for the id. Otherwise the size recorded at
        // creation replaces the one reported at deletion, and the entry is dropped.
        int newObjectSize = this.idToSizeMap.remove(id);

        if (newObjectSize != -1)
        {
            size = newObjectSize;
        }

        for (int j = 0, memoryListenersSize = this.memoryListeners.size(); j < memoryListenersSize; j++)
        {
        	LiveMemoryListener l = (LiveMemoryListener)this.memoryListeners.get(j);
        	l.deleteObject(id, timestamp, size);
        }
    }

    /**
     * Release the invocation count map identified by the timestamp
     * @param ts timestamp which identifies the invocation count map
     */
    public void removeCounts(long ts)
    {
        this.timestampToCountsMap.remove(new Long(ts));
    }

    /**
     * Release the live object list identified by the timestamp
     * @param mark timestamp which identifies the live object list
     */
    public abstract void removeMembers(long mark);

    /**
     * Store the loaded SWF in the session's SWF cache.  The first SWF of the
     * session must be a debug movie, otherwise the session is closed.
     * @param url url to associate with the SWF
     * @param bytes the SWF's bytes
     * @throws IOException
     */
    void swf(String url, byte[] bytes) throws IOException
    {
        url = adjustURL(url);

        boolean debugMovie = false;

        try
        {
            // parse the SWF checking for the debugger tag
            Movie movie = new Movie();
            // Any failure in parsing or metadata is logged and leaves debugMovie false, so a first
            // SWF that cannot be parsed is refused as a non-debug movie.
            new TagDecoder(new ByteArrayInputStream(bytes)).parse(new MovieDecoder(movie));
            debugMovie = movie.enableDebugger != null;

            MovieMetaData metaData = new MovieMetaData();
            metaData.process(movie);
            this.info.processDefinitions(metaData);
        }
        catch (Throwable t)
        {
            log(t);
        }

        // put the SWF into the movie cache
        this.movies.put(url, bytes);

        // if no application has been set for this session, then this
        // is the primary application.  Refuse the session if the app
        // isn't debuggable.
        boolean first = this.info.getApplication() == null;

        // Only the first SWF of a session decides whether it is accepted. Later SWFs are cached
        // with no debugger check.
        if (first)
        {
            if (!debugMovie)
            {
                // only debug movies can be profiled
                log(new InvalidMovieType());
                // close() sets closed before the streams go down, so the run() thread ends without
                // logging a socket error. Info is cleared afterwards so no connection listener is
                // told of this session.
                close();

                // unable to start a session
                this.info = null;

                return;
            }

            // Setting the application marks the session as connected. From now on run() will
            // notify listeners with playerDisconnected when it ends.
            this.info.setApplication(url);
            
            int size = this.client.listeners.size();
            for (int i = 0; first && i < size; i++)
            {
            	ConnectionListener l = (ConnectionListener)this.client.listeners.get(i);
            	l.playerConnected(this.info);
            }
        }
    }

    /**
     * Adjust the url for unwanted characters that crept into it.
     * Mainly an issue with file: protocols.  URLDecoder takes care of most of the
     * incorrect characters.  A drive written as "C|" is changed to "C:".
     * @param url
     * @return adjusted url
     */
    private String adjustURL(String url)
    {
        String appInfo = url;

        if (appInfo != null)
        {
            // URLDecoder takes care of %20 and the odd &# (int)...
            appInfo = URLDecoder.decode(appInfo);
            final String FILE_ROOT = "file:///";
            if (appInfo.startsWith(FILE_ROOT))
            {
                String app = appInfo.substring(FILE_ROOT.length());
                final String dummy1 = "|";
                final String dummy2 = ":";
                int pipeIndex = app.indexOf(dummy1);
                if (pipeIndex != -1)
                {
                    appInfo = new StringBuffer().append(FILE_ROOT).append(app.substring(0, pipeIndex)).append(dummy2).append(app.substring(pipeIndex + 1)).toString();
                }
            }
        }
        return appInfo;
    }
    
    /**
     * De-serialize a recorded session.
     * @param directory directory containing serialized session files
     * @param progressMeter the progress meter
     * @throws IOException thrown when unable to read the session
     */
    public void load(File directory, ProgressMeter progressMeter) throws IOException
    {
        super.load(directory, progressMeter);

        // Checked only after the base class has already read from the directory, and only with
        // assertions enabled.
        assert directory.exists() && directory.isDirectory();

        // Reads the same files, in the same order, that save() writes.
        readStringTable(directory);
        readCounts(directory);
    }

    /**
     * Read the map of functions to invocation counts.
     * @param directory the save directory
     */
    private void readCounts(File directory)
    {
        // The map is replaced before reading, so a missing or truncated file leaves whatever was
        // read up to the failure, logged but not thrown.
        this.timestampToCountsMap = new HashMap();

        DataInputStream in = null;

        try
        {
            File file = new File(directory, COUNTS);
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            // The counts file holds: an int mark count, then for each mark a long mark and an int
            // entry count. Each entry is a boolean has-class flag, the class namespace and local
            // part when the flag is set, the function namespace and local part as UTF strings, and
            // a long count.
            int size = in.readInt();

            for (int i = 0; i < size; i++)
            {
                long mark = in.readLong();

                Map functionToCountsMap = new HashMap();
                this.timestampToCountsMap.put(new Long(mark), functionToCountsMap);

                int countsSize = in.readInt();

                for (int j = 0; j < countsSize; j++)
                {
                    QName className = null;

                    if (in.readBoolean())
                    {
                        className = new QName(in.readUTF(), in.readUTF());
                    }

                    QName functionName = new QName(in.readUTF(), in.readUTF());
                    Function function = new Function(className, functionName);

                    Long counts = new Long(in.readLong());

                    functionToCountsMap.put(function, counts);
                }
            }
        }
        catch (IOException ex)
        {
            log(ex);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Read the session's string table.
     * @param directory the save directory
     */
    private void readStringTable(File directory)
    {
        // Both tables are replaced before reading; a read failure keeps the pairs read so far.
        this.idToStringMap = new IntMap();
        this.stringToIdMap = new HashMap();

        DataInputStream in = null;

        try
        {
            File file = new File(directory, STRING_TABLE);
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            // The string-table file holds an int count followed by pairs of an int id and a UTF
            // string.
            int size = in.readInt();

            for (int i = 0; i < size; i++)
            {
                int id = in.readInt(); 
                String string = in.readUTF();
            	this.idToStringMap.put(id, string);
                this.stringToIdMap.put(string, new Integer(id));
            }
        }
        catch (IOException ex)
        {
            log(ex);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Serialize a recorded session.
     * @param directory directory containing serialized session files
     * @param progressMeter the progress meter
     * @throws IOException thrown when unable to write the session
     */
    public void save(File directory, ProgressMeter progressMeter) throws IOException
    {
        super.save(directory, progressMeter);
        assert directory.exists() && directory.isDirectory();
        writeStringTable(directory);
        writeCounts(directory);
    }
    
    /**
     * Write the map of functions to invocation counts.
     * @param directory the save directory
     */
    private void writeCounts(File directory)
    {
        DataOutputStream out = null;

        try
        {
            File file = new File(directory, COUNTS);
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

            // This layout must stay in step with readCounts().
            out.writeInt(this.timestampToCountsMap.size());

            for (Iterator i = this.timestampToCountsMap.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry1 = (Map.Entry)i.next();
                Long mark = (Long)entry1.getKey();
                Map functionToCountsMap = (Map)entry1.getValue();

                out.writeLong(mark.longValue());
                out.writeInt(functionToCountsMap.size());

                for (Iterator j = functionToCountsMap.entrySet().iterator(); j.hasNext(); )
                {
                    Map.Entry entry2 = (Map.Entry)j.next();

                    Function function = (Function)entry2.getKey();

                    QName className = function.getClassName();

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

                    Long counts = (Long)entry2.getValue();
                    out.writeLong(counts.longValue());
                }
            }
        }
        catch (IOException ex)
        {
            // Write failures are logged, not thrown, so save() can return normally with a partial
            // file.
            log(ex);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Write the session's string table.
     * @param directory the save directory
     */
    private void writeStringTable(File directory)
    {
        DataOutputStream out = null;

        try
        {
            File file = new File(directory, STRING_TABLE);
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

            // Writes the id-to-string direction only; readStringTable rebuilds the reverse map
            // from it.
            out.writeInt(this.idToStringMap.size());

            for (Iterator i = this.idToStringMap.iterator(); i.hasNext(); )
            {
                Map.Entry entry1 = (Map.Entry)i.next();
                Integer id = (Integer)entry1.getKey();
                String string = (String)entry1.getValue();

                out.writeInt(id.intValue());
                out.writeUTF(string);
            }
        }
        catch (IOException ex)
        {
            log(ex);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                    // ignore
                }
            }
        }
    }
}
