/*
 * Reacts to a Flash player connecting: it counts the connection, posts a status line to the
 * monitor view, attaches this listener to the session's traces and resumes the session when it is
 * neither running nor terminated. Status updates are posted to the workbench UI thread
 * asynchronously and are dropped when the display is disposed or no view was given.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.Session;
import com.adobe.flash.codecoverage.internal.Client;
import com.adobe.flash.codecoverage.internal.Control;
import com.adobe.flash.codecoverage.internal.Info;
import com.adobe.flash.codecoverage.internal.PlayerSession;
import com.adobe.flash.codecoverage.ui.CodeCoveragePlugin;
import com.adobe.flash.codecoverage.ui.MonitorView;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ConnectionListenerImpl
	extends ConnectionListener
{
    private MonitorView view;
    
	/**
	 * Constructor.
	 * @param client The client.
	 * @param view The monitor view to update.
	 */
	public ConnectionListenerImpl(Client client, MonitorView view)
	{
		super(client);
        this.view = view;
	}

	/*
	 * (non-Javadoc)
	 * @see com.adobe.flash.codecoverage.util.ConnectionListener#playerConnected(com.adobe.flash.codecoverage.internal.Info)
	 */
	@Override
	public void playerConnected(Info info)
	{	
                // The new connectedCounter value is the number formatted into the status message
                // below.
                connectedCounter++;
                maxConnectedCounter++;
                
                updateDisplay(Messages.format("com.adobe.flash.codecoverage.ui.MonitorView.status.3", //$NON-NLS-1$
                new String[] { Integer.toString(connectedCounter) }));
		
		Session session = client.getSession(info);

		session.addTraceListener(this);
		CodeCoveragePlugin.getDefault().setCurentApplication(info.getApplication());
		
		Control control = ((PlayerSession)session).getSessionControl();
		// Only a paused session is resumed; a running or terminated one is left alone.
		if(!control.isRunning() && !control.isTerminated()){
                       control.resume();
                }
	}
        
	/*
         * (non-Javadoc)
         * @see com.adobe.flash.codecoverage.util.ConnectionListener#updateDisplay(java.lang.String)
         */
	@Override
	protected void updateDisplay(final String text)
	{
            Runnable r = new Runnable()
            {
                public void run()
                {
                    if (view != null) {
                        // client.status is written inside the runnable, so it changes on the UI
                        // thread and only when a view exists.
                        client.status = text;
                        view.updateStatus(text);
                    }
                }
            };
    
            Display d = PlatformUI.getWorkbench().getDisplay();
            // asyncExec returns at once, so a caller off the UI thread is not blocked waiting for
            // the view update.
            if (!d.isDisposed())
                    d.asyncExec(r);    
	}
}
