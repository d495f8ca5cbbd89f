package com.adobe.flash.codecoverage.messages;

import com.adobe.flash.codecoverage.Message;

/**
 * A generic informational message.
 * 
 */
public class GenericInfo
	implements Message
{
    /**
     * The message.
     */
    private String message;

    /**
     * Constructor.
     * 
     * @param m The message.
     */
    public GenericInfo(String m)
    {
    	message = m;
    }
    
    public String getMessage()
    {
    	return message;
    }
    
    /**
     * Always "info"; this marks the message as informational rather than another Message kind.
     */
    public String getType()
    {
    	return "info";
    }

    /**
     * Prints as the bare text, so logging the message shows no type prefix.
     */
    public String toString()
    {
    	return message;
    }
}
