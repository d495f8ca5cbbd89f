package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.Message;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.SessionInfo;
import com.adobe.flash.profiler.internal.ondisk.PlayerSession;
import com.adobe.flash.profiler.ui.ProfilerPlugin;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * The Flash Profiler manager. The functionality includes manage a set of profiling sessions,
 * handle the initial phase listen on configured port for the profiling events.
 */
public class Client {
	private ServerSocket serverSocket;

	/** Lookup map containing all open sessions. */
	final Map<SessionInfo, AbstractPlayerSession> sessions = new HashMap<SessionInfo, AbstractPlayerSession>();

	final List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();

	/** Socket port number. */
	private int port = Client.DEFAULT_PORT;

	/** Default port number. */
	private static final int DEFAULT_PORT = 8813;

	private int idCount;

	private File defaultAgent;

	private File agentForSwfVersion11;

	private File agentForSwfVersion10;

	/**
	 * Sets the listening port for the Flash Profiler protocol.
	 * @param newPort The port number the Flash Profiler is listening.
	 */
	public void setPort(int newPort) {
		// Port 7935 is refused with an error dialog. The port then keeps its previous value.
		if (newPort == 7935) {
			MessageDialog.openError(ProfilerPlugin.getShell(),
				Messages.getString("IllegalPort.port"), //$NON-NLS-1$
				Messages.getString("Client.PortError")); //$NON-NLS-1$
		} else {
			this.port = newPort;
		}
	}

	/**
	 * Starts the profiling service listener.
	 * @param timeout The amount of time in milliseconds that the server
	 *                will wait for a connection.
	 */
	public void start(final int timeout, final Version airVersion) throws IOException {
		try {
			// An existing server socket is reused, so calling start again does not try to bind the
			// port a second time.
			if (serverSocket == null) {
				serverSocket = new ServerSocket(this.port);
			}
		} catch (SocketException e) {
			showErrorMessageToUser(Messages.getString("Client.SocketError"), //$NON-NLS-1$
				Messages.getString("SocketConnectionError")); //$NON-NLS-1$
		} catch (IOException ex) {
			log(ex);
		}
		// If binding failed, no listener thread is started and start returns quietly.
		if (this.serverSocket == null) {
			return;
		}
		// The agent must be chosen before the thread starts, because configure reads defaultAgent.
		setDefaultProfilerAgentBasedOnAIRVersion(airVersion);
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean configured = false;
				PlayerConfiguration fp = null;
				AbstractPlayerSession session = null;
				Thread t = null;
				Socket s = null;
				try {
					fp = new PlayerConfiguration(null);
					// The player is configured before accept so it knows the port and agent. The
					// flag records success, so unconfigure runs only after a successful configure.
					configured = fp.configure(port, defaultAgent);

					// Accept waits at most timeout milliseconds. A value of 0 means wait
					// indefinitely.
					serverSocket.setSoTimeout(timeout);
					s = serverSocket.accept();
					session = new PlayerSession(Client.this, s);
					t = new Thread(session, "Flash Player Session"); //$NON-NLS-1$
					t.start();

					int count = 0;
					// Polls once a second, at most 60 times (about one minute), until the session
					// reports its application.
					while ((session.getSessionInfo() == null || session.getSessionInfo().getApplication() == null) && count < 60) {
						Thread.sleep(1000);
						Thread.yield();
						count++;
					}
					// Reports only when session info exists but has no application. If the info is
					// still null, no message is shown.
					if (session.getSessionInfo() != null && session.getSessionInfo().getApplication() == null) {
						showErrorMessageToUser(Messages.getString("Client.NoCommunication"), //$NON-NLS-1$
								Messages.getString("NoActivityAfterConnection.NoActivity")); //$NON-NLS-1$
					}
				} catch (SocketTimeoutException e) {
					// No player connected within the timeout
					showErrorMessageToUser(Messages.getString("Client.UnableToConnect"), //$NON-NLS-1$
							Messages.getString("SocketTimeout.TimeOut")); //$NON-NLS-1$
				} catch (InterruptedException e) {
					if (session != null && session.getSessionInfo() != null &&
						session.getSessionInfo().getApplication() == null) {
						showErrorMessageToUser(Messages.getString("Client.NoCommunication"), //$NON-NLS-1$
								Messages.getString("NoActivityAfterConnection.NoActivity")); //$NON-NLS-1$
					}
				}
				catch (IOException ex) {
					log(ex);
				} finally {
					// Always close the server socket once the listen phase is over,
					// whether or not a connection was accepted.
					try {
						if (serverSocket != null) {
							serverSocket.close();
						}
					} catch (IOException e) {
						// Not interested
					} finally {
						// Cleared so that the next start creates and binds a fresh socket.
						serverSocket = null;
					}
					if (configured && fp != null) {
						fp.unconfigure();
					}
				}
			}
		}, "Flash Profiler Client"); //$NON-NLS-1$
		t.start();
	}

	private void setDefaultProfilerAgentBasedOnAIRVersion(Version airVersion) {
		// AIR 2.6 and later, or any major version 3 and above, use the SWF 11 agent. For example,
		// 2.6 and 3.0 give the SWF 11 agent, while 2.5 gives the SWF 10 agent.
		if (airVersion.getMajor() >= 3 || (airVersion.getMajor() >= 2 && airVersion.getMinor() >= 6) ) {
			defaultAgent = agentForSwfVersion11;
		}
		else {
			defaultAgent = agentForSwfVersion10;
		}
	}

	private void showErrorMessageToUser(final String title, final String message){
		Display display = Display.getDefault();
		// With no display there is nowhere to show a dialog, so the message is dropped.
		if (display == null){
			return;
		}
		// syncExec runs on the UI thread and blocks the listener thread until the dialog is
		// closed.
		display.syncExec(new Runnable() { public void run() {
			MessageDialog.openError(ProfilerPlugin.getShell(), title, message);
		}});
	}

	/**
	 * Stops the profiler service listener.
	 */
	public void stop() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}

		// Sessions are closed here but are not removed from the map.
		Iterator<AbstractPlayerSession> iterator = sessions.values().iterator();
		while (iterator.hasNext()) {
			AbstractPlayerSession session = iterator.next();
			session.close();
		}
	}

	/**
	 * Adds a new client connection listener. This listener will be
	 * notified of a connection to the Flash Profiler.
	 * @param listener The client connection listener.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Returns the session with the specified session info.
	 * @param sessionInfo The session info.
	 * @return The session or null if not found.
	 */
	public SessionBase getSession(SessionInfo sessionInfo) {
		return this.sessions.get(sessionInfo);
	}

	/**
	 * Loads a profile from disk.
	 * @param directory The folder that contains previously captured profile.
	 * @param p Call this passed in method to notify the process of how much has been processed.
	 * @return The aggregated result from the disk loaded data.
	 */
	public SessionBase loadSession(File directory, ProgressMeter p) throws IOException {
		if (!directory.exists()) {
			throw new FileNotFoundException(directory.toString());
		}

		if (!directory.isDirectory()) {
			throw new IOException("Not a directory: " + directory.toString()); //$NON-NLS-1$
		}

		AbstractPlayerSession result = new com.adobe.flash.profiler.internal.ondisk.PlayerSession(this);
		result.load(directory, p);
		// Loaded sessions are keyed by their session info, which is how getSession finds them.
		this.sessions.put(result.getSessionInfo(), result);
		for (int i = 0, size = listeners.size(); i < size; i++) {
			listeners.get(i).fileOpened(result.getInfo());
		}

		return result;
	}

	int getIdentifier() {
		// Post-increment, so identifiers start at 0 and rise by one per call.
		return this.idCount++;
	}

	/**
	 * Logs an exception.
	 * @param ex The exception.
	 */
	protected void log(Exception ex) {
		GlobalLog.log("", ex);
	}

	/**
	 * Logs a message.
	 * @param message The message.
	 */
	protected void log(String message) {
		GlobalLog.log(message);
	}

	/**
	 * Logs a message.
	 * @param m The message.
	 */
	protected void log(Message m) {
		GlobalLog.log(m.getMessage());
	}

	public void closeSession(final Info i) {
		this.sessions.remove(i);
	}

	public void setDefaultProfilerAgent(File defaultProfilerAgent) {
		defaultAgent = defaultProfilerAgent;
	}

	public void setProfilerAgentForSwfVersion11(File profilerAgentForSwfVersion11) {
		agentForSwfVersion11 = profilerAgentForSwfVersion11;
	}

	public void setProfilerAgentForSwfVersion10(File profilerAgentForSwfVersion10) {
		agentForSwfVersion10 = profilerAgentForSwfVersion10;
	}
}
