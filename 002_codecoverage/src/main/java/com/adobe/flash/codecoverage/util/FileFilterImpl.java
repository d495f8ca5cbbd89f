/*
 * Filters directory entries by kind: in directory mode it accepts only subdirectories, and
 * otherwise only files whose names end with one of two suffixes.
 */
package com.adobe.flash.codecoverage.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilterImpl implements FilenameFilter  
{  
    private String asExtension;  
    private String mxmlExtension;
    /**
     * Starts false, so the two-argument constructor gives file mode.
     */
    private boolean directory = false; 
    
    public FileFilterImpl(String aExtension,String xExtension)  
    {  
        this.asExtension = aExtension;  
        this.mxmlExtension = xExtension; 
    }  
    
    public FileFilterImpl(String aExtension,String xExtension,boolean d)  
    {  
        this.asExtension = aExtension;  
        this.mxmlExtension = xExtension;
        this.directory = d;
    }  
  
    public boolean accept(File dir, String name)  
    {  
    	// Checks the file system first, so a directory named "x.as" is still judged as a
    	// directory; with ".as", ".mxml" and false, "Main.as" passes while "src" and "notes.txt"
    	// do not.
    	if (new File(dir, name).isDirectory())
    		return directory;
    	else if (name.endsWith(asExtension) || name.endsWith(mxmlExtension))
        	return !directory;
    	return false;  
    }       
}
