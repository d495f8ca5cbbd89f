package com.adobe.flash.profiler.messages;

import com.adobe.flash.profiler.Message;

/**
 * Generic message of type "info".
 */
public class GenericInfo implements Message 
{
    public GenericInfo(String message) 
    {
        this.message = message;
    }

    public String getMessage() 
    {
        return message;
    }

    /**
     * Every subclass inherits the "info" type.
     */
    public String getType() 
    {
        return INFO;
    }
    
    public String toString() 
    {
        // The message text itself, so the message shows as its text wherever it is printed.
        return message;
    }
    
    private String message;
}
