package com.adobe.flash.codecoverage.messages;

/**
 * Represents an error when a port cannot be used.
 * 
 */
public class IllegalPort
extends GenericError
{
    /**
     * Constructor.
     */
    public IllegalPort(int port)
    {
		// The rejected port number is part of the message text.
		super("Illegal port: " + port);
    }
}
