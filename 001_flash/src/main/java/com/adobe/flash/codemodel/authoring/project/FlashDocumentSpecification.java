/*
 * Holds the path and text buffer of one open document, served to the code model through
 * IDocumentSpecification. Text comes only from set(); reads go through get, getChar and getLength
 * on whatever buffer was last stored. A frame-script flag, and for frame scripts a project path,
 * record which project the document is tied to. Listener registration is accepted but ignored.
 */
package com.adobe.flash.codemodel.authoring.project;

import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecificationListener;

import org.eclipse.core.runtime.IPath;

public class FlashDocumentSpecification implements IDocumentSpecification
{    
	protected IPath                 fPath;   
	
	protected IPath                 fProjectPath;
	
	protected String                fBuffer;
	
	protected boolean               fIsFrameScript;

	public FlashDocumentSpecification(IPath path)
	{
		initCommon(path);
		fIsFrameScript = false;
	}

	/**
	 * The project path is kept only when isFrameScript is true; for any other document it stays
	 * null from initCommon.
	 */
	public FlashDocumentSpecification(IPath path, IPath projectPath, boolean isFrameScript)
	{
		initCommon(path);
		fIsFrameScript = isFrameScript;
		if (fIsFrameScript)
		{
			fProjectPath = projectPath;
		}
	}
    
	private void initCommon(IPath path)
	{
		fPath = path;
		fProjectPath = null;
		// Starts with an empty buffer so getLength returns 0 and get returns "" before the first
		// set().
		fBuffer = new String();      
	}
	
    public IPath getPath()
    {
    	return fPath;  	
    }
    
    public IPath getProjectPath()
	{
		return fProjectPath;
	}

    public boolean isFrameScript()
    {
    	return fIsFrameScript;    	
    }        
    
    public void set(String buffer)
    {
    	fBuffer = buffer;
	}

	public String get()
	{		
		return fBuffer;
	}

	/**
	 * The second argument is a length, not an end index: start 2 and length 3 returns characters
	 * 2, 3 and 4. Out-of-range values make String.substring throw.
	 */
	public String get(int start, int length) throws Exception
	{         
		return fBuffer.substring(start, start + length);
	}

	public char getChar(int offset) throws Exception
	{        
		return fBuffer.charAt(offset);
	}

	public int getLength()
	{        
		return fBuffer.length();
	}

    public void addDocumentListener(IDocumentSpecificationListener listener)
    {
    	// not supported
    }

    public void removeDocumentListener(IDocumentSpecificationListener listener)
    {
    	// not supported
    }        
}
