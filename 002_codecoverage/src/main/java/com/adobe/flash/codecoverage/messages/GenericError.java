package com.adobe.flash.codecoverage.messages;

import com.adobe.flash.codecoverage.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A generic error message.
 * 
 */
public class GenericError
	implements Message
{
    /**
     * The message.
     */
    private String message;

    /**
     * Constructor.
     */
    public GenericError(Throwable ex)
    {
        // Captures the full stack trace text, not just the exception message, so the error shows
        // where it was thrown.
        StringWriter writer = new StringWriter();
        // Autoflush is on, so the trace is in the buffer before toString reads it.
        ex.printStackTrace(new PrintWriter(writer, true));
        message = writer.toString();
    }
    
    /**
     * Constructor.
     * 
     * @param m The message.
     */
    public GenericError(String m)
    {
    	message = m;
    }
    
    /**
     * Gets the message string.
     * 
     * @return The string.
     */
    public String getMessage()
    {
    	return message;
    }
    
    /*
     * (non-Javadoc)
     * @see com.adobe.flash.codecoverage.Message#getType()
     */
    public String getType()
    {
    	// Fixed type tag for all errors; subclasses inherit it unchanged.
    	return "error";
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
    	return message;
    }
}
