package com.adobe.flash.profiler.messages;

/**
 * This message is sent when a non-debug movie is used for profiling.
 */
public class InvalidMovieType extends GenericError 
{
    /**
     * Reported as an error because a non-debug movie cannot be profiled.
     */
    public InvalidMovieType() 
    {
        super ("Non-debug mode movie cannot be used for profiling.");
    }
}
