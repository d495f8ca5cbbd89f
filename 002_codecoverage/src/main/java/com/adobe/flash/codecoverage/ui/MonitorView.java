package com.adobe.flash.codecoverage.ui;

import com.adobe.flash.codecoverage.internal.Client;
import com.adobe.flash.codecoverage.util.ConnectionListenerImpl;
import com.adobe.flash.codecoverage.util.Messages;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the status of a live coverage session. The view starts the session when it opens, as
 * the coverage monitor's start does, and stops it when it closes.
 */
public class MonitorView extends ViewPart
{
	private Label status;

	private Client client;

	private ConnectionListenerImpl connectionListener;

	@Override
	public void createPartControl(Composite parent)
	{
		status = new Label(parent, SWT.WRAP);
		client = new Client();
		// Fixed port 9900 for the session this view opens.
		client.setPort(9900);
		connectionListener = new ConnectionListenerImpl(client, this);
		client.addConnectionListener(connectionListener);
		try
		{
			File agent = CodeCoveragePlugin.getDefault().getStateLocation().append("CodeCoverageAgent.swf").toFile(); //$NON-NLS-1$
			// The agent is copied out of the bundle only when it is missing; an existing file in
			// the state location is reused.
			if (!agent.exists())
			{
				try (InputStream in = MonitorView.class.getResourceAsStream("/CodeCoverageAgent.swf")) //$NON-NLS-1$
				{
					Files.copy(in, agent.toPath());
				}
			}
			client.setCodeCoverageAgent(agent);
			client.start();
			client.status = Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.2"); //$NON-NLS-1$
		}
		catch (Exception ex)
		{
			// Any failure in copying or starting shows its message as the status instead of the
			// started text.
			client.status = ex.getMessage();
		}
		updateStatus(client.status);
	}

	@Override
	public void setFocus()
	{
		status.setFocus();
	}

	public void updateStatus(String text)
	{
		// The status may be updated after the label is disposed; such updates are dropped.
		if (!status.isDisposed())
			status.setText(text);
	}

	@Override
	public void dispose()
	{
		// A failing stop is ignored so the listener is still removed and the view still disposed.
		try
		{
			client.stop();
		}
		catch (Exception ex)
		{
			// the session ends with the view
		}
		client.removeConnectionListener(connectionListener);
		super.dispose();
	}
}
