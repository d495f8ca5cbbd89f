/*
 * Lists profiling sessions that were loaded from directories on disk in the monitor tree, and
 * manages the toolbar for them. doOpen asks the user for a directory and loads a session through
 * the plugin's shared client. It then adds host and application nodes for that session. doClose
 * closes the selected session, moves its info from the plugin's active file-session list to the
 * closed list, removes its node, closes it on the client and deletes the closed sessions. Every
 * selection change recomputes which toolbar actions are enabled, based on how many tree items are
 * selected and what kind they are.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.internal.Client;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class OfflineMonitor extends MonitorBase
{
	/**
	 * Action ids are the class name plus a suffix; updateToolbar passes these strings to
	 * ViewFactory.enableToolbar to choose the enabled buttons.
	 */
	public static final String ALLOCATION_TRACE = OfflineMonitor.class.getName() + ".AllocationTrace";
	public static final String LOITERING_OBJECTS = OfflineMonitor.class.getName() + ".LoiteringObjects";
	public static final String OPEN = OfflineMonitor.class.getName() + ".Open";
	public static final String CLOSE = OfflineMonitor.class.getName() + ".Close";

	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.OfflineMonitor");
	}

	protected Iterator<Info> getActiveSessions()
	{
		// The session lists live on the plugin singleton, so every view that reads them shares the
		// same state.
		return ProfilerPlugin.getDefault().activeFileSessions.iterator();
	}

	protected Iterator<Info> getClosedSessions()
	{
		return ProfilerPlugin.getDefault().closedFileSessions.iterator();
	}

	protected Iterator<Info> getDeletedSessions()
	{
		return ProfilerPlugin.getDefault().closedFileSessions.iterator();
	}
	
	protected SelectionListener getSelectionListener()
	{
		return new TreeSelectionListener();
	}

	class TreeSelectionListener extends MonitorBase.TreeSelectionListenerBase
	{
		public void widgetSelected(SelectionEvent e)
		{
			updateToolbar();
		}
	}

	void doOpen(IAction action)
	{
		// Opening does nothing while profiling is disabled in the plugin.
		if (!ProfilerPlugin.getDefault().isProfilerEnabled())
			return;

        DirectoryDialog dialog = new DirectoryDialog(getSite().getShell(), SWT.OPEN);
        dialog.setMessage(Messages.getString("ui.OfflineMonitor.1"));
        dialog.setFilterPath(System.getProperty("user.home"));
        String directory = dialog.open();
        // The dialog returns null when cancelled, and empty paths are ignored as well.
        if ((directory != null) && (directory.length() > 0))
		{
            Client client = ProfilerPlugin.getDefault().client;
			try {
	            // The loaded session's info supplies the host name that the tree node is grouped
	            // under and the application entry added below it.
	            SessionBase session = client.loadSession(new File(directory), null);
	            Info info = (Info)session.getSessionInfo();
	            TreeItem host = addHost(info.getHostName());
	            addApplication(host, info, client);
	            updateView();
	        }
	        catch (FileNotFoundException e) {
	            MessageDialog.openError(getSite().getShell(), Messages.getString("ui.OfflineMonitor.2"), Messages.getString("ui.OfflineMonitor.fileNotFound") + "  " + e.getLocalizedMessage());
	        }
	        catch (IOException e) {
	        	GlobalLog.log(null, e);
	        }
		}
	}

	void doClose(IAction action)
	{
		// The current selection must resolve to a session, because its close() runs before any
		// bookkeeping.
		final SessionBase session = getSession();
		session.close();

		final ProfilerPlugin p = ProfilerPlugin.getDefault();
		Info info = (Info)session.getSessionInfo();
		// The info moves from the active list to the closed list before deletion, so the
		// deleteSessions call below sees it.
		p.activeFileSessions.remove(info);
		p.closedFileSessions.add(info);

    	TreeItem host = addHost(info.getHostName());
    	final Client client = ProfilerPlugin.getDefault().client;

    	deleteApplication(host, info, client);
    	updateView();
    	client.closeSession(info);
    	// This deletes every session in the closed list, not only the one just closed.
    	p.deleteSessions(p.closedFileSessions);

    	updateToolbar();
	}

	protected KeyInfo[] getPreferenceKeyInfo()
	{
		return new KeyInfo[] {};
	}

	/**
	 * With one application item selected, Close and Open are enabled. With two memory snapshots
	 * selected, the two comparison actions are enabled. Every other selection leaves only Open.
	 */
	private void updateToolbar()
	{
		int count = tree.getSelectionCount();

		if (count == 1)
		{
			TreeItem[] tSelection = tree.getSelection();
			TreeItem item = tSelection.length > 0 ? tSelection[0] : null;
			if ((item != null) && isApplication(item))
			{
				ViewFactory.enableToolbar(toolbar, new String[] {CLOSE, OPEN});
			}
			else
			{
				ViewFactory.enableToolbar(toolbar, new String[] {OPEN});
			}
		}
		else if (count == 2)
		{
			if (areMemorySnapshots(tree.getSelection()))
			{
				ViewFactory.enableToolbar(toolbar, new String[] {LOITERING_OBJECTS, ALLOCATION_TRACE});
			}
			else
			{
				ViewFactory.enableToolbar(toolbar, new String[] {OPEN});
			}
		}
		else
		{
			ViewFactory.enableToolbar(toolbar, new String[] {OPEN});
		}
	}
}
