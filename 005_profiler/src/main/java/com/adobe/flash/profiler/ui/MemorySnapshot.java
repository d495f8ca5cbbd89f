/*
 * Shows a memory snapshot as a table of live objects grouped by class, built on the shared
 * snapshot base view. The Controller loads the memory data for one timestamp from a session in the
 * background. On the UI thread it then installs the rows and stores that timestamp on the table
 * under "timestamp". Selecting a row enables the toolbar actions. Open source resolves the
 * selected row's class and package into a QName, while allocation trace combines the stored
 * timestamp with the row's object identifiers to open an AllocationTrace view.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.OpenSourceUtil;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.ViewFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class MemorySnapshot extends MemorySnapshotBase {
	/**
	 * Action ids are the class name plus a suffix; the enable lists below pass these ids to
	 * ViewFactory.enableToolbar.
	 */
	static public final String OBJECT_REFERENCES = MemorySnapshot.class.getName() + ".ObjectReferences";
	static public final String OPEN_SOURCE  = MemorySnapshot.class.getName() + ".OpenSource";
	static public final String FILTER = MemorySnapshot.class.getName() + ".Filter";
	static public final String SHOW_PERCENTAGE = MemorySnapshot.class.getName()  + ".ShowPercentage";
	static public final String ALLOCATION_TRACE = MemorySnapshot.class.getName() + ".AllocationTrace";

	@Override
	public void createPartControl(final Composite parent)
	{
		super.createPartControl(parent);

		// Bind the help context ID to this part.
		final IWorkbench workBench = PlatformUI.getWorkbench();
		final IWorkbenchHelpSystem helpSystem = workBench.getHelpSystem();
		final String helpContextId =  "com.adobe.flexbuilder.help" + "." + "MemorySnapshot";
		helpSystem.setHelp(parent, helpContextId);	    
	}

	@Override
	protected SelectionListener getSelectionListener()
	{
		return new TableSelectionListener();			
	}

	

	
	/**
	 * Any row selection enables all five actions, including the two the Controller leaves out
	 * while loading.
	 */
	class TableSelectionListener extends TableSelectionListenerBase
	{

		public void widgetSelected(SelectionEvent e)
		{
			String[] toolBarIds = new String[] { OBJECT_REFERENCES, OPEN_SOURCE, 
					FILTER, SHOW_PERCENTAGE, ALLOCATION_TRACE };
			ViewFactory.enableToolbar(toolbar, toolBarIds);
		}
	}

	void doOpenSource(IAction action)
	{
		// Only an exact single selection yields an item, so with no rows or several rows selected
		// nothing is opened.
		TableItem item = table.getSelectionCount() == 1 ? table.getSelection()[0] : null;
		
		if (item == null)
			return;
		
		// Column 0 holds the class local part and column 1 its namespace URI, in the order
		// RowData.getText fills them.
		String className = item.getText(0);
		String packageName = item.getText(1);
		QName qName = QNamePool.getQName(packageName, className);
		boolean result = OpenSourceUtil.openEditor(qName, null, info, getSite().getPage());
		
		// When no editor could be opened, an error dialog names the qualified class.
		if (!result)
		{
			String title = Messages.getString("ui.MemorySnapshot.1");
			String message = Messages.format("ui.MemorySnapshot.2", new Object[]{qName.toString()});
			MessageDialog.openError(getSite().getShell(), title, message);
		}
	}

	void doAllocationTrace(IAction action)
	{
		SessionBase session = ProfilerPlugin.getDefault().getSession(info);
		Control control = session.getSessionControl();
		// A session with no control object is treated as having allocation tracing enabled.
		boolean traceEnabled = control != null ? control.isObjectAllocationTraceEnabled() : true;
		
		if (!traceEnabled)
		{
			String title = Messages.getString("ui.MonitorBase.3");
			String message = Messages.getString("ui.MonitorBase.4");
			MessageDialog.openError(getSite().getShell(), title, message);
			return;
		}
		
		// The timestamp is stored on the table by the controller's view update; before the first
		// update this is null and there is nothing to trace yet.
		Long ts = (Long)table.getData("timestamp");
		// The unboxing on the next lines needs a non-null timestamp, so this check must stay ahead
		// of them.
		if (ts == null)
			return;
		DateFormat formatter = DateFormat.getDateTimeInstance();
		String localizedDate = formatter.format(new Date(ts.longValue()));
		// The label has the form application name followed by the locale-formatted date and time
		// in parentheses.
		String labelText = info.getApplication() + " (" + localizedDate + ")";
		AllocationTrace view = (AllocationTrace)ViewFactory.showView(this, 
				"com.adobe.flash.profiler.ui.AllocationTrace", info, labelText);
		
		if (view != null)
		{
			// With zero or several rows selected, the trace controller receives null identifiers.
			TableItem item = table.getSelectionCount() == 1 ? table.getSelection()[0] : null;
			view.setSessionInfo(info);
			view.applyTablePreferences();
			new AllocationTrace.Controller(Messages.getString("ui.MonitorBase.5"), view, session,
					ts.longValue(), item != null ? (List<Long>)item.getData() : null, labelText);
		}
	}
	

	static class Controller extends ControllerBase
	{
		private Session session;
		long ts;
	
		Controller(String message, MemorySnapshot view, Session session, 
				long ts, String labelText)
		{
			super(message, view, labelText);
			view.setTitleToolTip(labelText);
			// Only three actions are enabled while loading; object references and open source wait
			// for a row selection.
			String[] toolBarIds = new String[] { FILTER, SHOW_PERCENTAGE, ALLOCATION_TRACE };
			ViewFactory.enableToolbar(view.toolbar, toolBarIds);
			this.session = session;
			this.ts = ts;
			// Scheduling comes last because getMemoryData reads session and ts, and both must be
			// set before the background run can start.
			schedule();
		}
	
		protected IMemoryData getMemoryData(ProgressMeter meter)
		{
			return session.getMemoryData(ts, false, meter);
		}
	
		/**
		 * Replaces the base update so that the snapshot's timestamp is also recorded on the table.
		 */
		protected Runnable doViewUpdate()
		{
			return new Runnable() {
				public void run()
				{
					view.tableData = tableData;
					ViewFactory.syncTableWithData(view.table, dataSet, view.showPercentage,
							view.filter, view.excludeBuiltins, view.maxCount);
					// doAllocationTrace and doObjectReferences read this value back to know which
					// snapshot the rows belong to.
					view.table.setData("timestamp", new Long(ts));
				}
			};
		}
	}

	
}
