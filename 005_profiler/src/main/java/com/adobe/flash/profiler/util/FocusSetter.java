package com.adobe.flash.profiler.util;

import org.eclipse.swt.widgets.Control;

/**
 * Utility Runnable class that sets focus on a control.
 */
class FocusSetter implements Runnable
{
    Control control;
    
    FocusSetter(Control control)
    {
        super();
        this.control = control;
    }
    
    /**
     * Meant to be posted to the display thread, since SWT controls may only be touched there.
     */
    public void run() 
    { 
        this.control.setFocus(); 
    }
}
