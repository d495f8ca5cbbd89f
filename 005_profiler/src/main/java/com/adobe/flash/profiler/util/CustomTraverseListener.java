package com.adobe.flash.profiler.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * Overrides TAB order in the application dialog: TAB from the text goes to OK, or to Cancel when
 * OK is disabled, and Shift+TAB from a button returns to the text.
 */
class CustomTraverseListener implements TraverseListener
{
	
	/**
	* Handles traverse from TAB keys and returns focus to OK or TEXT as necessary.
	* @param e the traverse event
	 */
	
    public void keyTraversed( TraverseEvent e )
    {        
        if( e.getSource() instanceof Text )
        {
            if( e.detail == SWT.TRAVERSE_TAB_NEXT )
            {
                if( okay != null && okay.isEnabled() )
                {
                    okay.setFocus();
                    // Focus is set at once and again asynchronously, so that it stays on this
                    // control after the platform's own traversal handling.
                    okay.getDisplay().asyncExec( new FocusSetter( okay   ) );
                }
                else if( cancel != null )
                {
                    cancel.setFocus();
                    cancel.getDisplay().asyncExec( new FocusSetter( cancel ) );
                }
            }
        }
        else if( e.getSource() instanceof Button )
        {   
            if( e.detail == SWT.TRAVERSE_TAB_PREVIOUS )
            {
                // okay is dereferenced here when the widget is cancel, so setOkay must have been
                // called before setCancel is used.
                if( ( okay != null && e.widget == okay ) || ( e.widget == cancel && !okay.isEnabled() ) )
                {
                    text.setFocus();
                    text.getDisplay().asyncExec( new FocusSetter( text   ) );
                }
                else if( okay != null )
                {
                    okay.setFocus();
                    okay.getDisplay().asyncExec( new FocusSetter( okay   ) );
                }
            }
        }        
    }
    
    /**
     * Sets the cancel button.
     * @param cancel the button used to cancel the dialog.
     */
    
    public void setCancel( Button cancel )
    {
        // Each button registers this listener itself, so setting a button again adds another
        // registration.
        this.cancel = cancel;        
        this.cancel.addTraverseListener( this );
    }

    /**
     * Sets the okay button.
     * @param okay the button used to confirm an action in the dialog.
     */
    
    public void setOkay( Button okay )
    {
        this.okay = okay;
        this.okay.addTraverseListener( this );
    }
    
    /**
     * Sets the text field for which to observe traverse events.
     * @param text the text field
     */
    
    public void setText( Text text )
    {
        this.text = text;        
    }

    Button okay;
    Button cancel;
    Text   text;

}
