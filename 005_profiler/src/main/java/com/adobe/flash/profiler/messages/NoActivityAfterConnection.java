package com.adobe.flash.profiler.messages;

/**
 * This message is sent when there is no activity 60 seconds after
 * a connection.
 */
public class NoActivityAfterConnection extends GenericInfo 
{
    /**
     * The 60 seconds appear only in this text; nothing in this class enforces the timeout.
     */
    public NoActivityAfterConnection() 
    {
        super("No activity 60 seconds after connection. Disconnect...");
    }
}
