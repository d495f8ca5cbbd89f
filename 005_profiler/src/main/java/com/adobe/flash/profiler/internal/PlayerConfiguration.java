/*
 * Keeps the lines of an mm.cfg file in the user's home directory in memory and rewrites the file
 * whenever a profiler preload entry is added or removed. The constructor loads any existing file
 * into the buffer. configure appends a PreloadSwf line for the agent unless one naming
 * ProfilerAgent.swf exists, and unconfigure strips such lines. Each change writes the whole buffer
 * back.
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.Logger;
import com.adobe.flash.profiler.messages.GenericError;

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

public class PlayerConfiguration
{
	private File mmCfg;
	private Logger logger;
	private List buffer;
	
	public PlayerConfiguration(Logger logger) {
		this.logger = logger;
		
		File mmdir = null;
		File homedir = null;
		
		if (System.getProperty("os.name").equals("Mac OS X")) {
			mmdir = new File("/Library/Application Support/Macromedia");
			homedir = new File(System.getProperty("user.home"));
		} else {
			mmdir = new File(System.getProperty("user.home"));
			homedir = mmdir;
		}
		
		// On both branches the file lands in the user's home directory.
		mmCfg = new File(homedir, "mm.cfg");

		buffer = new ArrayList();
		
		if (mmCfg.exists()) {
			readFile();
		}
	}

	private void readFile() {
		BufferedReader in = null;
		String line = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(mmCfg), "UTF-8"));
			while ((line = in.readLine()) != null) {
				buffer.add(line);
			}
		} catch (IOException ex) {
			// A read failure keeps the lines read before it and is only logged when a logger was
			// given.
			if (logger != null) logger.log(new GenericError(ex));
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException ex) { /* ignore */ }
			}
		}
	}

	private void saveFile() {
		PrintWriter out = null;
		try {
			// A plain FileOutputStream truncates the file, so the buffer must hold every line to
			// keep.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mmCfg), "UTF-8")), true);
			int count = buffer.size();
			for (int i = 0; i < count; i++) {
				String line = (String) buffer.get(i);
				out.println(line);
			}
		} catch (IOException ex) {
			if (logger != null) logger.log(new GenericError(ex));
		} finally {
			if (out != null) {
				out.close();
			}
		}


	}

	public boolean configure(int port, File profilerAgent) {
		return configure("localhost", port, profilerAgent);
	}

	/**
	 * Returns true only when it appended an entry; for example, host localhost, port 9999 and
	 * agent C:\p\ProfilerAgent.swf yield
	 * PreloadSwf=C:/p/ProfilerAgent.swf?host=localhost&port=9999.
	 */
	public boolean configure(String host, int port, File profilerAgent) {
		boolean custom = false;
		String setting = new StringBuffer()
		.append("PreloadSwf=")
		.append(profilerAgent.getAbsolutePath().replace('\\', '/'))
		.append("?host=")
		.append(host)
		.append("&port=")
		.append(port)
		.toString();

		int count = buffer.size();
		for (int i = 0; i < count; i++) {
			String line = (String) buffer.get(i);
			// Any agent entry counts, whatever its path, host or port, so an older setting is kept
			// rather than replaced.
			if (line.startsWith("PreloadSwf") && line.indexOf("ProfilerAgent.swf") != -1) {
				custom = true;
			}
		}

		if (!custom) {
			buffer.add(setting);
			saveFile();
		}

		return !custom;
	}

	public void unconfigure() {
		Iterator i = buffer.iterator();
		while (i.hasNext()) {
			String line = (String) i.next();
			if (line.startsWith("PreloadSwf") && (line.indexOf("ProfilerAgent.swf") != -1)) {
				i.remove();
			}
		}
		// Saves even when nothing matched, which creates mm.cfg if it did not exist.
		saveFile();
	}

	/** Removes the profiler agent lines that a session may have left in mm.cfg. */
	public static void cleanup() {
		new PlayerConfiguration(null).unconfigure();
	}
}
