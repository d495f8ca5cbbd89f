package com.adobe.flash.codecoverage.internal;

import java.io.IOException;

/**
 * The control enables session-level control over the execution of the debuggee.
 * 
 */
public class Control
{
	/**
	 * The session for which this control applies.
	 */
	private PlayerSession session;

	/**
	 * Control constructor.
	 * 
	 * @param session
	 */
	Control(PlayerSession session)
	{
		this.session = session;
	}

	/**
	 * Close the connection
	 */
	public void close()
	{
		// After close the session is dropped, so every later call returns its "no session" result
		// and close is idempotent.
		if (session != null)
		{
			session.close();
			session = null;
		}
	}

	/**
	 * Returns whether the debuggee is running.
	 * 
	 * @return true if the debuggee is currently running, false otherwise.
	 */
	public boolean isRunning()
	{
		boolean result = false;
		if (session != null)
		{
			ProtocolHandler protocolHandler = session.getProtocolHandler();
			if (protocolHandler != null && !protocolHandler.isSuspended() && !protocolHandler.isTerminated())
				result = true;
		}
		return result;
	}

	/**
	 * Returns whether the debuggee is terminated.
	 * 
	 * @return true if the debuggee is currently terminated, false otherwise.
	 */
	public boolean isTerminated()
	{
		// With no session or no protocol handler, the debuggee counts as terminated.
		boolean result = true;
		if (session != null)
		{
			ProtocolHandler protocolHandler = session.getProtocolHandler();
			if (protocolHandler != null && !protocolHandler.isTerminated())
				result = false;
		}
		return result;
	}

	/**
	 * Resume the debuggee.
	 * 
	 * @return true if session was resumed, false otherwise
	 */
	public boolean resume()
	{
		boolean result = false;
		if (session != null)
		{
			ProtocolHandler protocolHandler = session.getProtocolHandler();
			if (protocolHandler != null)
			{
				try
				{
					protocolHandler.outResume();
					result = true;
				}
				catch (IOException ex)
				{
					session.log(ex);
				}
			}
		}
		return result;
	}

	/**
	 * Suspend the debuggee.
	 * 
	 * @return true if session was suspended, false otherwise
	 */
	public boolean suspend()
	{
		boolean result = false;
		if (session != null)
		{
			ProtocolHandler protocolHandler = session.getProtocolHandler();
			if (protocolHandler != null)
			{
				try
				{
					protocolHandler.outSuspend();
					result = true;
				}
				catch (IOException ex)
				{
					session.log(ex);
				}
			}
		}
		return result;
	}

	/**
	 * Terminates the debuggee.
	 * 
	 * @return true if session was terminated, false otherwise
	 */
	public boolean terminate()
	{
		boolean result = false;
		if (session != null)
		{
			ProtocolHandler protocolHandler = session.getProtocolHandler();
			if (protocolHandler != null)
			{
				try
				{
					protocolHandler.outExit();
					result = true;
				}
				catch (IOException ex)
				{
					// The session can be nulled by a concurrent close() between the earlier check
					// and this point.
					if (session != null)
						session.log(ex);
					else
						ex.printStackTrace();
				}
			}
		}
		return result;
	}
}
