package com.adobe.flash.profiler.internal.inmemory;

import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;

/**
 * GCObject represents an object in a heap snapshot: its id, type, URL,
 * allocation stack trace, allocation time and size.
 */
public class GCObject 
{
	private long id;
	private QName type;
	private StackTrace stackTrace;
	private int size;
	private String url;
	private long allocTime;
	
	/**
	 * Fields are stored as given; no argument is checked, so type, URL and trace may be null.
	 */
	public GCObject(long id, QName type, String URL, StackTrace trace, long allocTime, int size)
	{
		this.id = id;
		this.type = type;
		this.url = URL;
		this.stackTrace = trace;
		this.allocTime = allocTime;
		this.size = size;
	}
	
	public long getAllocTime()
	{
		return allocTime;
	}
	
	public long getId()
	{
		return id;
	}
	
	/**
	 * Size is an int, so one object's size is limited to the int range.
	 */
	public int getSize()
	{
		return size;
	}
	
	public StackTrace getStackTrace()
	{
		return stackTrace;
	}
	
	public QName getType()
	{
		return type;
	}

	public String getURL()
	{
		return url;
	}
}
