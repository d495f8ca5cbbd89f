package com.adobe.flash.profiler;

/**
 *  Loggers receives messages from the <code>Session</code>
 *  object.
 *
 *  @see Session#getLogger
 */
public interface Logger
{
	/**
	 *  Log a message using the logger.
	 *
	 *  @param m The message you will to log
	 */
	void log(Message m);
}
