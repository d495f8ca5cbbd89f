/*
 * Runs one connection from a Flash Player: `run` opens buffered streams on the socket and hands
 * them to a `ProtocolHandler`, whose read loop calls back into `addString`, `swf`, `trace`,
 * `traceMethod` and `setPlayerMajorVersion` as messages arrive. The first SWF received decides the
 * session: a movie without a debugger tag is rejected and closed, while a debug movie names the
 * application and triggers `playerConnected` on every listener. Line and method traces are
 * forwarded to the registered trace listeners, filtered by `level`. When the read loop ends, `run`
 * closes everything, unregisters the session and, for an accepted application, reports the
 * disconnect.
 */
package com.adobe.flash.codecoverage.internal;

import com.adobe.flash.codecoverage.Logger;
import com.adobe.flash.codecoverage.Message;
import com.adobe.flash.codecoverage.MovieMetaData;
import com.adobe.flash.codecoverage.Session;
import com.adobe.flash.codecoverage.SessionInfo;
import com.adobe.flash.codecoverage.TraceListener;
import com.adobe.flash.codecoverage.messages.GenericError;
import com.adobe.flash.codecoverage.messages.GenericInfo;
import com.adobe.flash.codecoverage.messages.InvalidMovieType;
import com.adobe.flash.codecoverage.messages.SocketClosed;

import flash.swf.Movie;
import flash.swf.MovieDecoder;
import flash.swf.TagDecoder;
import flash.util.IntMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerSession implements Runnable, Session
{
    private Socket socket;
    private Control control;
    private InputStream in;
    private OutputStream out;
    private ProtocolHandler protocolHandler;
    /**
     * Set by `close` before the streams are shut, so that the exceptions this shutdown causes in
     * `run` are not logged as errors.
     */
    private boolean closed = false;
    /**
     * Maps ids sent in STRING messages to their text; every access locks on the map itself, since
     * `getString` is public and may be called outside the reading thread.
     */
    private IntMap idToStringMap;
    private Logger logger;
    private Client client;
    private Info info;

    private List<TraceListener> traceListeners;
    /**
     * Keyed by the URL after `adjustURL`; the `LinkedHashMap` keeps SWFs in arrival order, and a
     * later SWF with the same URL replaces the earlier entry.
     */
    private Map<String, MovieMetaData> movies;
    /**
     * Zero passes both kinds of trace; a positive value drops line traces in `trace`, and a
     * negative value drops method traces in `traceMethod`.
     */
    private int level;

    public PlayerSession (Client client, Socket socket)
    {
        this.client = client;
        this.socket = socket;
        logger = client.getLogger();
        control = new Control(this);
        traceListeners = new ArrayList<TraceListener>();
        movies = new LinkedHashMap<String, MovieMetaData>();
        idToStringMap = new IntMap();
    }

    public void addTraceListener (TraceListener listener)
    {
        // A listener added twice is kept once, so it never receives the same trace twice.
        if (!traceListeners.contains(listener))
            traceListeners.add(listener);
    }

    /**
     * Associate the given id with the given string.
     */
    void addString (int id, String string)
    {
        synchronized (idToStringMap)
        {
            idToStringMap.put(id, string);
        }
    }

    public Info getInfo()
    {
        return info;
    }

    public Logger getLogger()
    {
        return logger;
    }

    public MovieMetaData getMovieMetaData (String url)
    {
        return movies.get(url);
    }

    public Map<String, MovieMetaData> getMovieMetaData ()
    {
        return movies;
    }

    public SessionInfo getSessionInfo()
    {
        return info;
    }

    /**
     * Retrieve the string associated with the given id.
     */
    public String getString (int id)
    {
        String result = null;
        synchronized (idToStringMap)
        {
            result = (String)idToStringMap.get(id);
        }
        // With assertions disabled, an unknown id returns null, which callers then pass on as a
        // file or method name.
        assert result != null : "PlayerSession.getString: " + id + " not found";
        return result;
    }    

    public ProtocolHandler getProtocolHandler ()
    {
        return protocolHandler;
    }

    public void log (Message msg)
    {
        if (logger != null)
            logger.log(msg);
    }

    public void log (Throwable ex)
    {
        if (logger != null)
            logger.log(new GenericError(ex));
    }

    public void log (String m)
    {
        if (logger != null)
            logger.log(new GenericInfo(m));
    }

    /**
     * The body of the session thread: it blocks in `process` until the player closes the stream or
     * an error ends the loop, then always runs the cleanup below.
     */
    public void run()
    {
        String hostname = socket.getInetAddress().getHostName();
        info = new com.adobe.flash.codecoverage.internal.Info(client.getIdentifier(), hostname);
        // The session is registered before any message is read, so it can be found for the whole
        // time its protocol runs.
        client.getSessions().put(info, this);
        try
        {
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            protocolHandler = new ProtocolHandler(this, in, out);
            protocolHandler.process();
        }
        catch (SocketException ex)
        {
            // Includes the `SocketException` that `ProtocolHandler.read` throws when the stream
            // ends in the middle of a message; it is reported as a closed socket unless `close`
            // caused it.
            ex.printStackTrace();
            if (!closed)
                log(new SocketClosed());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (!closed)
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
                catch (Exception ex) { }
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
                catch (Exception ex) { }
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
                catch (Exception ex) { }
                finally
                {
                    socket = null;
                }
            }
            // For a session rejected in `swf`, `info` is already null here and was already removed
            // there.
            client.getSessions().remove(info);
            protocolHandler = null;
            
            // Listeners hear of a disconnect only if they were told of a connection, which means a
            // debug SWF was accepted first.
            if (info != null && info.getApplication() != null)
            {
	            List<IConnectionListener> connectionListeners = client.getConnectionListeners();	        	
	            for (int i = 0, size = connectionListeners.size(); i < size; i++)
	            {
	            	IConnectionListener l = connectionListeners.get(i);
	            	l.playerDisconnected(info, this);
	            }
	            
	            movies = null;
            }
        }
    }

    public Control getSessionControl()
    {
        return control;
    }
    
    public void close()
    {
        // Must come before the streams are closed: closing the socket makes the blocked read in
        // the session thread fail, and this flag stops `run` from logging that failure.
        closed = true;
        control.terminate();
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Exception ex) { }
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
            catch (Exception ex) { }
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
            catch (Exception ex) { }
            finally
            {
                socket = null;
            }
        }
        // Clearing the listeners stops delivery of any traces still being processed after the
        // close.
        traceListeners.clear();
    }

    /**
     * Decodes the SWF bytes into `MovieMetaData` stored under the adjusted URL. Only the first SWF
     * of the session is checked for a debugger tag and used to name the application.
     */
    void swf (String url, byte[] b) throws IOException
    {
        boolean debugMovie = false;
        url = adjustURL(url);
        try
        {
            Movie movie = new Movie();
            TagDecoder decoder = new TagDecoder(new ByteArrayInputStream(b));
            decoder.parse(new MovieDecoder(movie));
            // A movie counts as debuggable only if decoding found an `EnableDebugger` tag.
            debugMovie = movie.enableDebugger != null ;
            
            MovieMetaData data = new MovieMetaData();
            data.process(movie);
            movies.put(url, data);
        }
        catch (Throwable ex)
        {
            log("url  ### "+ url);
            ex.printStackTrace();
            log(ex);
        }
        
        // No application is set yet, so this is the first SWF that reached this point.
        boolean first = info.getApplication() == null;
        if (first)
        {
        	if (!debugMovie)
        	{
        		log(new InvalidMovieType());
        		// `close` marks the session closed, so the read error it triggers is not logged;
        		// `info` is set to null so that `run` skips the disconnect notification.
        		close();
        		client.getSessions().remove(info);
        		info = null;
        		return;
        	}

        	info.setApplication(url);
	        
	        List<IConnectionListener> connectionListeners = client.getConnectionListeners();	        	
	        for (int i = 0, size = connectionListeners.size(); first && i < size; i++)
	        {
	        	IConnectionListener l = connectionListeners.get(i);
	        	l.playerConnected(info);
	        }
        }
    }
    
    private String adjustURL(String url)
    {
    	String appInfo = url;
    	if (url != null)
    	{
    		try
    		{
    			appInfo = URLDecoder.decode(url, "UTF-8");
    		}
    		catch (UnsupportedEncodingException ex)
    		{
    			ex.printStackTrace();
    		}
    		
    		if (appInfo != null && appInfo.startsWith("file:///"))
			{
		    	String app = appInfo.substring("file:///".length());
		    	int pipeIndex = app.indexOf("|");
		    	
		    	if (pipeIndex != -1)
		    		appInfo = "file:///" + app.substring(0, pipeIndex) + ":" + app.substring(pipeIndex + 1);
			}
    	}
    	
    	return appInfo;
    }
    
    /**
     * Called once for each line number in a TRACE message; it is suppressed while `level` is
     * positive.
     */
    void trace (String fileName, int lineNumber) 
    {
    	if (level > 0)
    		return;
    	
        Iterator<TraceListener> iterator = traceListeners.iterator();
        while (iterator.hasNext())
        {
            TraceListener traceListener = iterator.next();
            traceListener.trace(fileName, lineNumber);
        }
    }

    /**
     * Suppressed while `level` is negative, so levels 0 and above deliver method traces.
     */
    void traceMethod (String methodName)
    {
    	if (level < 0)
    		return;
    	
        Iterator<TraceListener> iterator = traceListeners.iterator();
        while (iterator.hasNext())
        {
            TraceListener traceListener = iterator.next();
            traceListener.trace(methodName);
        }
    }
    
    /**
     * Keeps the lowest version reported, treating 0 as unset. Reports of 10, then 9, then 11 leave
     * 9 stored.
     */
    void setPlayerMajorVersion (int playerMajorVersion)
    {
    	if (info.getPlayerMajorVersion() == 0 || playerMajorVersion < info.getPlayerMajorVersion())
    		info.setPlayerMajorVersion(playerMajorVersion);
    }

	public int getLevel ()
	{
		return level;
	}

	public void setLevel (int level)
	{
		this.level = level;
	}
}
