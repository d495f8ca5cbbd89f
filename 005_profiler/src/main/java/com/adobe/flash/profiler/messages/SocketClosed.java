package com.adobe.flash.profiler.messages;

/**
 * This message is sent when the socket is closed.
 */
public class SocketClosed extends GenericInfo 
{
    /**
     * Informational message, not of the "error" type, with fixed text.
     */
    public SocketClosed() 
    {
        super("Socket closed...");
    }
}
