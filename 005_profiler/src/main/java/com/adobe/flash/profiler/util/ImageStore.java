package com.adobe.flash.profiler.util;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Class to load and cache image resources.
 *
 */
public final class ImageStore 
{
    private Display display;
    private ImageRegistry registry;
    
    public ImageStore(Display display, ImageRegistry registry)
    {
        this.display = display;
        this.registry = registry;
    }
    
    /**
     * Load an image resource.
     * @param resourceName The image resource String reference.
     * @return The image resource requested or null if the resource cannot be found.
     */
    public Image load(String resourceName)
    {
        // Registry lookup is by resource name, but newly loaded images are never put into it, so
        // each miss loads again.
        Image image = registry.get(resourceName);
        
        // Check the image registry
        if (image != null)
            return image;
        
        // Load from resource
        InputStream in = ImageStore.class.getResourceAsStream(resourceName);
        
        if (in == null)
            return null;
        else
        {
            try
            {
                image = new Image(display, in);
            }
            catch(SWTException ex)
            {
                // A failed decode is logged and null is returned like a missing resource.
                GlobalLog.log(null, ex);
            }
            finally
            {
                try
                {
                    // A close failure is ignored because the image has already been read.
                    in.close();   
                }
                catch(IOException io)
                {
                }
            }
        }
        
        return image;
    }
    
    /**
     * Does nothing; images loaded here are not tracked, so they are not released by this call.
     */
    public void dispose()
    {
    }
}
