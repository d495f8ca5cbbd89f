/*
 * An error-type message holding one text, given directly or built from a throwable's printed stack
 * trace; getMessage and toString both return that text unchanged.
 */
package com.adobe.flash.profiler.messages;

import com.adobe.flash.profiler.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Generic message of type "error".
 */
public class GenericError implements Message 
{
    public GenericError(Throwable exception) 
    {
        StringWriter w = new StringWriter();
        // The trace is printed into the in-memory writer, so the string taken below holds the
        // whole trace.
        exception.printStackTrace(new PrintWriter(w, true));

        message = w.toString();
    }

    public GenericError(String message) 
    {
        this.message = message;
    }

    public String getMessage() 
    {
        return message;
    }

    public String getType() 
    {
        return "error";
    }
    
    public String toString() 
    {
        return message;
    }
    
    private String message;
}
