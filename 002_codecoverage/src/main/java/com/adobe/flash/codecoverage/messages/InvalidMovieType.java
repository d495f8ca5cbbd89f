/*
 * Error message rejecting a non-debug movie as a code coverage source.
 */
package com.adobe.flash.codecoverage.messages;

public class InvalidMovieType
extends GenericError
{
    /**
     * Constructor.
     */
    public InvalidMovieType()
    {
    	super("Non-debug mode movie cannot be used for code coverage.");
    }

}
