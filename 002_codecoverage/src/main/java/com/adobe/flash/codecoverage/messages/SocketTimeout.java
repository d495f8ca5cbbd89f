package com.adobe.flash.codecoverage.messages;

/**
 * A simple informational message.  
 * 
 */
public class SocketTimeout
	extends GenericInfo
{
    /**
     * Constructor.
     */
    public SocketTimeout()
    {
    	// Informational message with fixed text and no parameters.
    	super("Socket timeout...");
    }
}
