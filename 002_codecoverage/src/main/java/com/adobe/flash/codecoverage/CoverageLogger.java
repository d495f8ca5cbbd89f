package com.adobe.flash.codecoverage;

/**
 * Writes info messages to standard output and error messages, prefixed "error: ", to standard
 * error, each gated by its own flag; log(Message) routes by message type.
 */
public class CoverageLogger implements Logger
{
	private static final String lineSeparator = System.getProperty("line.separator");
	
	private boolean isInfoEnabled;
	private boolean isErrorEnabled;

	public CoverageLogger()
	{
		this(true, true);
	}

	public CoverageLogger(boolean isInfoEnabled, boolean isErrorEnabled)
	{
		super();
		this.isInfoEnabled = isInfoEnabled;
		this.isErrorEnabled = isErrorEnabled;
	}
	
	public void logInfo(String info)
	{
		if(!this.isInfoEnabled)
			return;

		this.printOut(info, false);
	}
	
	public void logError(String error)
	{
		if(!this.isErrorEnabled)
			return;

		this.printError("error: " + error);
	}

	public void log(Message m)
	{
		// Messages whose getType() result is the "error" literal go to the error channel; every
		// other type goes to info.
		if(m.getType() == "error")
		{
			if(!this.isErrorEnabled)
				return;

			this.logError(m.getMessage());
		}
		else
		{
			if(!this.isInfoEnabled)
				return;
			this.logInfo(m.getMessage());
		}
	}
	
	private void printOut(String message, boolean extraLineBreak)
	{
		System.out.println(message + ((extraLineBreak) ? lineSeparator : ""));
	}

	private void printError(String message)
	{
		// println plus the extra separator leaves a blank line after each error; a null message
		// also dumps the current stack.
		System.err.println(message + lineSeparator);
		if( message == null )
			Thread.dumpStack();
	}
}
