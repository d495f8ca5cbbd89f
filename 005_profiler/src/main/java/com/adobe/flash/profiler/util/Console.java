/*
 * Routes profiler messages to a named Eclipse console, reusing an existing console with that name
 * or creating and registering a new one. Building "out" runs setupConsole, so the console exists
 * before any other method runs. "out" flushes on each println.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flash.profiler.Logger;
import com.adobe.flash.profiler.Message;
import com.adobe.flash.profiler.messages.GenericError;
import com.adobe.flash.profiler.messages.GenericInfo;
import com.adobe.flash.profiler.messages.InvalidMovieType;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.MessageConsole;

/**
 * Used to create a console for logging messages.
 */

public class Console implements Logger
{
	/**
	 * Autoflush makes each println appear at once despite the buffer.
	 */
	public final PrintWriter out = new PrintWriter( new BufferedWriter( getConsoleWriter() ), true );
	
	public void show()
	{
		if( console == null )
		{
			setupConsole();
		}
		ConsolePlugin       plugin  = ConsolePlugin.getDefault();
		IConsoleManager     manager = plugin.getConsoleManager();
		
		manager.showConsoleView( console );
	}
	
	private Writer getConsoleWriter()
	{
		if( console == null )
		{
			setupConsole();
		}
		// Each call opens a new output stream on the same console.
		return new OutputStreamWriter( console.newOutputStream() );
	}
	
	private void setupConsole()
	{
		ConsolePlugin       plugin  = ConsolePlugin.getDefault();
		IConsoleManager     manager = plugin.getConsoleManager();
		IConsole[]          old     = manager.getConsoles();
		
		for( int i = 0; i < old.length; i++ )
		{
			// Matching by name stops a second console with the same title from being added.
			if( Messages.get( "util.Console.1" ).equals( old[ i ].getName() ) )
			{
				console = ( IOConsole ) old[ i ];
				break;
			}
		}
		if( console == null )
		{
			console = new MessageConsole( Messages.get( "util.Console.1" ), null );
			manager.addConsoles( new IConsole[] { console } );
		}
	}
	
	// No initializer: it is set while "out" is initialized and must not be reset afterwards.
	private IOConsole console;

	public synchronized void log( Message m )
	{
		// Exact class comparison, so subclasses of these two fall through to the later branches.
		if( m.getClass() == GenericInfo.class || m.getClass() == GenericError.class )
		{
			out.println( m.getMessage() );
		}
		else if ( m instanceof InvalidMovieType )
		{
			// Invalid movie types get a dialog rather than console text.
			ViewFactory.showInvalidMovieTypeError( Messages.get( m.getClass().getName() ) );			
		}
		else
		{
			// The message class name is the lookup key for the printed text.
			out.println( Messages.get( m.getClass().getName() ) );
		}
	}
}
