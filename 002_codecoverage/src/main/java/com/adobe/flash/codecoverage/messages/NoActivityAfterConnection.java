/*
 * Informational message with fixed text, announcing a disconnect after sixty idle seconds
 * following connection.
 */
package com.adobe.flash.codecoverage.messages;

/**
 * Represents an informational message 
 * 
 */
public class NoActivityAfterConnection
	extends GenericInfo
{
    /**
     * Constructor.
     */
    public NoActivityAfterConnection()
    {
    	super("No activity 60 seconds after connection. Disconnect...");
    }
}
