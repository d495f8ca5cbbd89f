package com.adobe.flash.profiler.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * An application validator for the application profiling input dialog.
 * 
 */

class ApplicationValidator implements IInputValidator
{

	/**
	 * Validates the String. Returns <code>null</code> if the String is valid, and a valid error message 
	 * if the String is not valid.
	* @param newText the String to be validated
	* 
	 */

	public String isValid( String newText )
	{
		// An empty entry is accepted here; the message is only shown for invalid non-empty input.
		if( newText == null || newText.length() == 0 )
		{
			return null;
		}
		else if( newText.startsWith( "http://" ) || newText.startsWith( "https://" ) ) 
		{
			// Only the URL syntax is checked; the address is never contacted.
			try
			{
				new URL( newText );
			}
			catch( MalformedURLException except )
			{
				return Messages.format( "util.ApplicationValidator.1", new Object[] { newText } );
			}
			
			return null;
		}
		
		// Anything that is not an http or https URL is treated as a local path and must name an
		// existing file.
		File   file = new File( newText );
		
		if( !file.exists() )
		{
			return Messages.format( "util.ApplicationValidator.2", new Object[] { newText } );
		}
		else if( file.isDirectory() )
		{	
			return Messages.format( "util.ApplicationValidator.3", new Object[] { newText } );
		}
		else if( 
			   !newText.toLowerCase().endsWith( ".swf"     ) 
			&& !newText.toLowerCase().endsWith( "-app.xml" )
			&& !newText.toLowerCase().endsWith( ".html"    )
			&& !newText.toLowerCase().endsWith( ".htm"     )
		)
		{
			return Messages.format( "util.ApplicationValidator.4", new Object[] { newText } );  
		}
		
		return null;
	}

}
