package com.adobe.flash.profiler.messages;

/**
 * This message is sent when the profiling type is invalid.
 */
public class InvalidProfilingType extends GenericInfo 
{
    /**
     * Extends GenericInfo, not GenericError, so this is not reported with the "error" type.
     */
    public InvalidProfilingType() 
    {
        super ("Invalid profiling type.");
    }
}
