package com.adobe.flash.codecoverage.messages;

/**
 * A simple informational message.  
 * 
 */
public class SocketClosed
	extends GenericInfo
{
    /**
     * Constructor.
     */
    public SocketClosed()
    {
    	// Informational message with fixed text and no parameters.
    	super("Socket closed...");
    }
}
