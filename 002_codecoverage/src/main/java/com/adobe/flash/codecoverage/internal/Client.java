package com.adobe.flash.codecoverage.internal;

import com.adobe.flash.codecoverage.Logger;
import com.adobe.flash.codecoverage.Message;
import com.adobe.flash.codecoverage.SessionInfo;
import com.adobe.flash.codecoverage.messages.GenericError;
import com.adobe.flash.codecoverage.messages.GenericInfo;
import com.adobe.flash.codecoverage.messages.IllegalPort;
import com.adobe.flash.codecoverage.messages.NoActivityAfterConnection;
import com.adobe.flash.codecoverage.messages.SocketTimeout;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances of this class handle connections to instances of the flash player running a
 * code coverage agent.
 * 
 */
public class Client
{
	/**
	 * Port used by client to listen for incoming player session connections.
	 */
	private int port = 9999;

	/**
	 * Server socket shared across every player session.
	 */
	private ServerSocket serverSocket;

	/**
	 * Every new connection is assigned its own unique identifier between 0..max integer.
	 */
	private int idCount;

	/**
	 * Location of the code coverage agent swf.
	 */
	private File agent;

	/**
	 * Object responsible for logging information, messages, and errors.
	 */
	private Logger logger;

	/**
	 * A list of all the player sessions running a code coverage agent.
	 */
	private final Map<SessionInfo, PlayerSession> sessions = new HashMap<SessionInfo, PlayerSession>();

	/**
	 * Objects that are interested in hearing about new connections and when connections
	 * are severed register themselves here.
	 */
	private final List<IConnectionListener> listeners = new ArrayList<IConnectionListener>();

	/*
	 * The verbosity level passed on to the agent and to each player session
	 */
	private int level;
	
	/**
	 * Client constructor.
	 */
	public Client()
	{
	}

	/**
	 * Sets the port that the code coverage client should listen for incoming player
	 * session connections.
	 * 
	 * @param newPort
	 */
	public void setPort(int newPort)
	{
		// The default debug port is rejected.
		if (newPort == 7935)
			log(new IllegalPort(newPort));
		else
			port = newPort;
	}

	/**
	 * Sets the location of the code coverage agent swf.
	 * 
	 * @param agent
	 */
	public void setCodeCoverageAgent(File agent)
	{
		this.agent = agent;
	}

	/**
	 * Starts listening for incoming player session connections.
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException
	{
		// The socket is bound here, on the caller's thread, so a port already in use surfaces as
		// an IOException from start() instead of being lost on the worker thread.
		if (serverSocket == null)
			serverSocket = new ServerSocket(port);

		// must run on a separate thread so that attempts to configure mm.cfg and the
		// acceptance of new connections occur asynchronously
		Thread t = new Thread(new Runnable()
		{
			/** @see java.lang.Runnable#run() */
			public void run()
			{
				boolean configured = false;
				PlayerConfiguration playerConfiguration = null;

				try
				{
					// mm.cfg is read and rewritten before the first accept, so the preload entry
					// is in place for players that start after this point.
					playerConfiguration = new PlayerConfiguration(logger);
					configured = playerConfiguration.configure(port, agent, level);

					// The loop only ends by an exception, normally when stop() closes the server
					// socket; any IOException from accept or from PlayerSession ends the loop the
					// same way.
					for (;;)
					{
						Socket s = serverSocket.accept();
						PlayerSession session = new PlayerSession(Client.this, s);
						session.setLevel(level);
						// Every player connection runs on its own thread.
						Thread t = new Thread(session, "Flash Player Session");
						t.start();
					}
				}
				catch (IOException ex)
				{
					// Closing the server socket ends the accept loop with an exception.
				}
				finally
				{
					try
					{
						if (serverSocket != null)
							serverSocket.close();
					}
					catch (IOException ex)
					{
					}
					finally
					{
						// Cleared even when close fails, so a later start() binds a new socket
						// instead of reusing a closed one.
						serverSocket = null;
					}

					// The entry is removed only when this run wrote it; an agent entry that was
					// already in mm.cfg is left in place.
					if (configured)
						playerConfiguration.unconfigure();
				}
			}
		}, "Flash Code Coverage Client");
		t.start();
	}

	/**
	 * Starts listening for incoming player session connections.
	 * 
	 * @param timeout
	 *            Specifies a timeout of the indicated millisecond count to block on an
	 *            accept call. If the timeout expires a SocketTimeout message is logged
	 *            and the server socket is closed.
	 * @throws IOException
	 */
	public void start(final int timeout) throws IOException
	{
		if (serverSocket == null)
			serverSocket = new ServerSocket(port);

		// must run on a separate thread so that attempts to configure mm.cfg and the
		// acceptance of new connections occur asynchronously
		Thread t = new Thread(new Runnable()
		{
			/** @see java.lang.Runnable#run() */
			public void run()
			{
				boolean configured = false;
				PlayerConfiguration playerConfiguration = null;
				PlayerSession session = null;
				Thread t = null;
				Socket s = null;

				try
				{
					playerConfiguration = new PlayerConfiguration(logger);
					configured = playerConfiguration.configure(port, agent, level);

					// A timeout of 0 means accept blocks forever, as SO_TIMEOUT specifies; a
					// positive value makes accept throw SocketTimeoutException when it expires.
					serverSocket.setSoTimeout(timeout);
					// Only a single connection is accepted
					s = serverSocket.accept();
					session = new PlayerSession(Client.this, s);
					session.setLevel(level);
					// The player connection runs on its own thread.
					t = new Thread(session, "Flash Player Session");
					t.start();

					// Waits up to 60 seconds for the application name to be assigned
					for (int count = 0; ((session.getSessionInfo() == null) || (session.getSessionInfo().getApplication() == null)) && (count < 60); count++)
					{
						Thread.sleep(1000);
						Thread.yield();
					}
					// Logged only when a SessionInfo exists but has no application name; a session
					// that never produced a SessionInfo is not reported.
					if ((session.getSessionInfo() != null) && (session.getSessionInfo().getApplication() == null))
					{
						log(new NoActivityAfterConnection());
					}
					// The return still runs the finally block, so the server socket is closed once
					// the single session is set up; the session thread keeps its own socket.
					return;
				}
				catch (SocketTimeoutException ex)
				{
					// No connection arrived before the timeout expired.
					log(new SocketTimeout());
					return;
				}
				catch (InterruptedException ex)
				{
					if ((session != null) && (session.getSessionInfo() != null) && (session.getSessionInfo().getApplication() == null))
					{
						log(new NoActivityAfterConnection());
					}
					return;
				}
				catch (IOException ex)
				{
					log(ex);
					return;
				}
				finally
				{
					try
					{
						if (serverSocket != null)
							serverSocket.close();
					}
					catch (IOException ex)
					{
					}
					finally
					{
						// Nulled so that a later start or stop sees no listening socket.
						serverSocket = null;
					}

					if (configured)
						playerConfiguration.unconfigure();
				}
			}
		}, "Flash Code Coverage Client");
		t.start();
	}

	/**
	 * Stops listening for incoming player session connections, all of the active player
	 * connections are also closed.
	 * 
	 * @throws IOException
	 */
	public void stop() throws IOException
	{
		if (serverSocket != null)
		{
			// Closing the socket makes a blocked accept throw, which ends the listening thread and
			// lets it undo the mm.cfg change.
			serverSocket.close();
		}

		// stops listening for incoming data from the player
		Iterator<PlayerSession> iterator = sessions.values().iterator();
		while (iterator.hasNext())
		{
			PlayerSession session = iterator.next();
			session.close();
		}
	}

	/**
	 * Adds an IConnectionListener to this client that will be notified when player
	 * sessions connect to or disconnect from this client.
	 * 
	 * @param listener
	 */
	public void addConnectionListener(IConnectionListener listener)
	{
		// Duplicates are ignored, so each listener is notified at most once per event.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Remove the IConnectionListener from the set of listeners for this Client.
	 * 
	 * @param listener
	 */
	public void removeConnectionListener(IConnectionListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Returns the IConnectionListeners for this client.
	 */
	List<IConnectionListener> getConnectionListeners()
	{
		// This is the live list, not a copy; callers that change it change this client's
		// listeners.
		return listeners;
	}
		
	/**
     * For a given SessionInfo get the associated session
     * @param info
     * @return the associated session, or null if there is none
     */
    public PlayerSession getSession( SessionInfo info )
    {
    	return sessions.get(info);    	
    }
    
	/**
	 * Returns the collection of all sessions in which this client has established
	 * communication.
	 */
	Map<SessionInfo, PlayerSession> getSessions()
	{
		return sessions;
	}

	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * Sets the logger.
	 * 
	 * @param logger
	 */
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * Increments the identifier of newly connected player sessions.
	 * 
	 * @return Returns a unique identifier.
	 */
	int getIdentifier()
	{
		// Starts at 0 and is not synchronized; after Integer.MAX_VALUE the value wraps to negative
		// numbers.
		return idCount++;
	}

	protected void log(Exception ex)
	{
		if (logger != null)
			logger.log(new GenericError(ex));
	}

	public void log(String message)
	{
		if (logger != null)
			logger.log(new GenericInfo(message));
	}

	protected void log(Message m)
	{
		if (logger != null)
			logger.log(m);
	}

	public String status;

	public void setLevel(int level)
	{
		this.level = level;
	}
}
