/*
 * Copies an input stream into a file through buffered streams. Any I/O failure during the copy is
 * logged, not thrown, and the output file is closed in every case. Uninstall passes to the given
 * configuration's unconfigure, guarded by a static flag.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flash.profiler.internal.PlayerConfiguration;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Installer
{
    private static boolean configured = false;
	
    public static void install( File profilerAgent, InputStream inputStream )
    {
        // The caller's stream is wrapped here but never closed by this class, so closing it stays
        // with the caller.
        InputStream in = new BufferedInputStream(inputStream);
        
        streamOutput( profilerAgent, in );        
    }
    
    public static void uninstall( PlayerConfiguration mmCfg )
    {
        if( configured )
        {
            mmCfg.unconfigure();            
        }
    }

    private static void streamOutput( File profilerAgent, InputStream in )
    {			
        BufferedOutputStream out = null;
        
        try
        {
            out = new BufferedOutputStream( new FileOutputStream(profilerAgent) );
            int len = 8*1024;
            byte[] buf = new byte[len];            
            
            // Each read asks for at most as many bytes as the previous read returned.
            while ( (len = in.read(buf, 0, len)) != -1) 
            {
                out.write( buf, 0, len);
            }  
            
            out.flush();
        }
        catch( IOException ex )
        {
            // Errors are only logged, so install returns normally even when the target file was
            // left partly written or not created.
            GlobalLog.log(null, ex);            
        }
        finally
        {
            if(out != null)
            {
                // A failure on close is ignored; on the normal path the data was already flushed
                // above.
                try {out.close();}
                catch(IOException ce) {}
            }
        }
    }
}
