package com.adobe.flash.codecoverage.internal;

import com.adobe.flash.codecoverage.Logger;
import com.adobe.flash.codecoverage.messages.GenericError;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class creates the Preload swf entry necessary to load the code coverage agent
 * inserted into the debugged application. It also removes that entry.
 *
 */
public class PlayerConfiguration
{

	private Logger logger;
	private File mmCfg;
	private List<String> buffer;

	/**
	 * PlayerConfiguration constructor.
	 * 
	 * @param logger
	 */
	public PlayerConfiguration(Logger logger)
	{
		this.logger = logger;
		File parent = null;
		File userHome = null;
		// On Mac OS X only user.home is used for mm.cfg; parent is computed but never read.
		if (System.getProperty("os.name").equals("Mac OS X"))
		{
			parent = new File("/Library/Application Support/Macromedia");
			userHome = new File(System.getProperty("user.home"));
		}
		else
		{
			parent = new File(System.getProperty("user.home"));
			userHome = parent;
		}
		mmCfg = new File(userHome, "mm.cfg");

		buffer = new ArrayList<String>();
		// A missing mm.cfg leaves the buffer empty; configure will then create the file holding
		// only the agent entry.
		if (mmCfg.exists())
			readFile();
	}

	/**
	 * Reads the contents of the mm.cfg file into memory.
	 */
	private void readFile()
	{
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(mmCfg), "UTF-8"));
			String line = null;
			for (;;)
			{
				line = in.readLine();
				if (line == null)
					break;
				buffer.add(line);
			}
		}
		catch (IOException ex)
		{
			if (logger != null)
				logger.log(new GenericError(ex));
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
	}

	/**
	 * Saves the buffered contents of the mm.cfg file to disk.
	 */
	private void saveFile()
	{
		PrintWriter out = null;
		try
		{
			// The whole buffer is written back, replacing the file, so lines that other programs
			// add after readFile are lost.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mmCfg), "UTF-8")), true);
			String line;
			for (int i = 0, count = buffer.size(); i < count; i++)
			{
				line = buffer.get(i);
				out.println(line);
			}
		}
		catch (IOException ex)
		{
			if (logger != null)
				logger.log(new GenericError(ex));
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	/**
	 * Modifies the mm.cfg file to preload the code coverage agent.
	 * 
	 * @param port
	 *            The port the MX compiler will listen in on.
	 * @param codeCoverageAgent
	 *            The location of the code coverage agent swf.
	 * @return Returns whether a preloadSwf entry was written to the mm.cfg file.
	 */
	public boolean configure(int port, File codeCoverageAgent, int level)
	{
		return configure("localhost", port, codeCoverageAgent, level);
	}

	/**
	 * Modifies the mm.cfg file to preload the code coverage agent.
	 * 
	 * @param host
	 *            The hostname that the compiler is running on.
	 * @param port
	 *            The port the compiler will listen in on.
	 * @param codeCoverageAgent
	 *            The location of the code coverage agent swf on the compiler.
	 * @return Returns whether a preloadSwf entry was written to the mm.cfg file.
	 */
	public boolean configure(String host, int port, File codeCoverageAgent, int level)
	{
		boolean custom = false;
		String codeCoverageAgentPath = "";
		try
		{
			codeCoverageAgentPath = codeCoverageAgent.getCanonicalPath();
		}
		catch (IOException ex)
		{
			// Falls back to the absolute path when the canonical path cannot be resolved.
			codeCoverageAgentPath = codeCoverageAgent.getAbsolutePath();
		}

		// Backslashes become forward slashes so that Windows paths form a valid URL path. For
		// example, C:\a\CodeCoverageAgent.swf becomes
		// C:/a/CodeCoverageAgent.swf?host=localhost&port=9999&level=0 at the defaults.
		String setting = "PreloadSwf=" + codeCoverageAgentPath.replace('\\', '/') + "?host=" + host + "&port=" + port + "&level=" + level;
		String line;
		for (int i = 0, count = buffer.size(); i < count; i++)
		{
			line = buffer.get(i);

			// An existing code coverage agent entry is left as it is and no new one is
			// written
			if (line.startsWith("PreloadSwf") && line.indexOf("CodeCoverageAgent.swf") != -1)
			{
				custom = true;
			}
		}

		// add the PreloadSwf entry to the mm.cfg file
		if (!custom)
		{
			buffer.add(setting);
			saveFile();
		}
		return !custom;
	}

	/**
	 * Modifies the mm.cfg file by removing the preloadSwf entry.
	 */
	public void unconfigure()
	{
		String line;
		for (Iterator<String> i = buffer.iterator(); i.hasNext();)
		{
			line = i.next();
			// This removes every agent entry, including any that configure did not write; the
			// caller guards against that by calling it only after this instance wrote one.
			if (line.startsWith("PreloadSwf") && line.indexOf("CodeCoverageAgent.swf") != -1)
			{
				i.remove();
			}
		}
		saveFile();
	}
}
