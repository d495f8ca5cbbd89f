package com.adobe.flash.profiler.messages;

/**
 * This message is sent when an illegal port is used.
 */
public class IllegalPort extends GenericError 
{
    /**
     * The rejected port number is embedded in the message text.
     */
    public IllegalPort(int port) 
    {
        super ("Illegal port: " + port);
    }
}
