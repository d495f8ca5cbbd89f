package com.adobe.flash.profiler.messages;

/**
 * This message is sent when the socket times out.
 */
public class SocketTimeout extends GenericInfo 
{
    /**
     * Informational message with fixed text; carries no timeout value.
     */
    public SocketTimeout() 
    {
        super("Socket timeout...");
    }
}
