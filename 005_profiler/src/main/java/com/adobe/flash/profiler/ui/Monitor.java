/*
 * Shows profiled player sessions in a tree and drives them through toolbar actions. Each selection
 * change and each refresh runs enablePlayerToolbar, which asks one is...Enabled predicate per
 * action id about the selected tree items and the session's Control. The do... handlers then act
 * on that Control, on the selected Info and on the plugin-wide active, closed and deleted session
 * collections. Memory snapshots run as a background workspace job that a shared flag keeps to one
 * at a time, and a performance profile spans from the last recorded start mark to a new mark.
 * Launching starts the profiler client and then opens a browser, player or ADL, and the launch
 * list is kept in the view's preferences.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.SessionInfo;
import com.adobe.flash.profiler.ext.ui.CustomView;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flash.profiler.util.Calculation;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.ViewFactory;
import com.adobe.flexbuilder.project.internal.FlexProjectCore;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.adobe.flexbuilder.project.sdks.IFlexSDKPreferences;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

public class Monitor extends MonitorBase {
	/**
	 * Action ids, each built from the class name plus a suffix; the toolbar is looked up by these
	 * ids, so an id added here needs a matching enableToolbarAction call in enablePlayerToolbar.
	 */
	public static final String GC                       = Monitor.class.getName() + ".GC";                       //$NON-NLS-1$
	public static final String TERMINATE                = Monitor.class.getName() + ".Terminate";                //$NON-NLS-1$
	public static final String SUSPEND                  = Monitor.class.getName() + ".Suspend";                  //$NON-NLS-1$
	public static final String RESUME                   = Monitor.class.getName() + ".Resume";                   //$NON-NLS-1$
	public static final String ALLOCATION_TRACE         = Monitor.class.getName() + ".AllocationTrace";          //$NON-NLS-1$
	public static final String LOITERING_OBJECTS        = Monitor.class.getName() + ".LoiteringObjects";         //$NON-NLS-1$
	public static final String MEMORY_SNAPSHOT          = Monitor.class.getName() + ".MemorySnapshot";           //$NON-NLS-1$
	public static final String PERFORMANCE_PROFILE      = Monitor.class.getName() + ".PerformanceProfile";       //$NON-NLS-1$
	public static final String CLEAR                    = Monitor.class.getName() + ".Clear";                    //$NON-NLS-1$
	public static final String SAVE                     = Monitor.class.getName() + ".Save";                     //$NON-NLS-1$
	public static final String DELETE                   = Monitor.class.getName() + ".Delete";                   //$NON-NLS-1$
	public static final String LAUNCH                   = Monitor.class.getName() + ".Launch";                   //$NON-NLS-1$
	/**
	 * The WATCH id ends in ".LiveObjects", not ".Watch", so the id string and the constant name
	 * differ.
	 */
	public static final String WATCH                    = Monitor.class.getName() + ".LiveObjects";              //$NON-NLS-1$
	public static final String CLEAR_VIEWS              = Monitor.class.getName() + ".ClearViews";               //$NON-NLS-1$
	public static final String HIDE_EDITORS             = Monitor.class.getName() + ".HideEditors";              //$NON-NLS-1$
	public static final String VIEWEXTENSION            = Monitor.class.getName() + ".ViewExtension";			     //$NON-NLS-1$


	/** Version passed to the profiler client when it is started for a launch */
	private static final String DEFAULT_AIR_VERSION_2_6 = "2.6";

	/** Used to map last clear performance profiling data belonging to self */
	private Map<SessionInfo, Long> lastClearPerformanceData = new HashMap<SessionInfo, Long>();

	/** Is true if one memory snapshot is already pending.  In this case
  	  * new snapshot requests are blocked until the pending one
	  * finishes */
	private Boolean blockMemorySnapshot = false;

	/* Implementation notes
	 * 
	 * The launch URL field now holds both URLs and filesystem files.  It should
	 * perhaps be renamed "Launch Target"?
	 * 
	 * The player and browser preferences are used when the launch target specifies
	 * a new resource: at present they specify completely different things, but it
	 * might make more sense for the overriding browser or player (as specified in 
	 * the Launch dialog) to not reside in a specific preference but to instead be
	 * appended to the launch URL list?
	 * 
	 * The AIR path is computed using the AIR SDKs.
	 */

	@Override
	public void createPartControl(Composite parent) {
		// The superclass builds the tree and toolbar, so it must run before the key listener is
		// attached to the tree.
		super.createPartControl(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.Monitor"); //$NON-NLS-1$
		// The Delete key calls the same handler as the Delete action, but only while that toolbar
		// action is enabled, so the keyboard obeys the rules in isDeleteEnabled.
		tree.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.DEL && toolbar.get(DELETE).isEnabled())
					doDelete(null);
			}
		});
	}

	@Override
	protected Iterator<Info> getActiveSessions() {
		// Returns an iterator over the key set of the plugin's shared active-session map, so the
		// tree shows the same Info objects that doDelete later removes from that map.
		return ProfilerPlugin.getDefault().activePlayerSessions.keySet().iterator();
	}

	@Override
	protected Iterator<Info> getClosedSessions() {
		return ProfilerPlugin.getDefault().closedPlayerSessions.keySet().iterator();
	}

	@Override
	protected Iterator<Info> getDeletedSessions() {
		// Deleted sessions are held in a plain collection rather than a map, so the collection
		// itself is iterated.
		return ProfilerPlugin.getDefault().deletedPlayerSessions.iterator();
	}

	@Override
	protected SelectionListener getSelectionListener() {
		return new TreeSelectionListener();
	}

	/**
	 * The superclass rebuilds the tree first, and the toolbar is recomputed afterwards because the
	 * rebuild can change the selection and the session states.
	 */
	@Override
	synchronized void updateView() {
		super.updateView();
		enablePlayerToolbar();
	}

	/**
	 * Resume requires exactly one application item whose session is paused, meaning neither
	 * running nor terminated.
	 */
	boolean isResumeEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null)
			if(control.isRunning() == false && control.isTerminated() == false)
				return true;
		return false;
	}

	/**
	 * Suspend requires exactly one application item whose session is currently running.
	 */
	boolean isSuspendEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null)
			if(control.isRunning() == true)
				return true;
		return false;
	}

	boolean isTerminateEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null)
			if(control.isTerminated() == false)
				return true;
		return false;
	}

	boolean isLaunchEnabled(TreeItem[] selection, Control control) {
		return true;
	}

	boolean isClearViewsEnabled(TreeItem[] selection, Control control) {
		return true;
	}

	boolean isHideEditorsEnabled(TreeItem[] selection, Control control) {
		return true;
	}

	/**
	 * Garbage collection can be requested only on a single application whose session has not
	 * terminated.
	 */
	boolean isGCEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null)
			if(control.isTerminated() == false)
				return true;
		return false;
	}

	/**
	 * Besides needing a live session with memory profiling enabled, a snapshot stays disabled
	 * while blockMemorySnapshot is true, from the moment doMemorySnapshot sets it until the job
	 * clears it.
	 */
	boolean isMemorySnapshotEnabled(TreeItem[] selection, Control control) {
		if(blockMemorySnapshot == false)
			if(selection.length == 1 && isApplication(selection[0]) && control != null)
				if(control.isTerminated() == false)
					if(control.isMemoryProfilingEnabled() == true)
						return true;
		return false;
	}

	/**
	 * Unlike most predicates, this accepts any non-empty selection, including non-application
	 * items and terminated sessions, and needs only a Control with memory profiling enabled.
	 */
	boolean isLoiteringObjectsEnabled(TreeItem[] selection, Control control) {
		if(selection.length > 0 && control != null)
			if(control.isMemoryProfilingEnabled() == true)
				return true;
		return false;
	}

	boolean isAllocationTraceEnabled(TreeItem[] selection, Control control) {
		if(selection.length > 0 && control != null)
			if(control.isMemoryProfilingEnabled() == true)
				return true;
		return false;
	}

	boolean isPerformanceProfileEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null)
			if(control.isTerminated() == false)
				if(control.isPerformanceProfilingEnabled() == true)
					return true;
		return false;
	}

	/**
	 * Clear uses the same conditions as taking a performance profile, because it only moves the
	 * start mark that the next profile uses.
	 */
	boolean isClearEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null)
			if(control.isTerminated() == false)
				if(control.isPerformanceProfilingEnabled() == true)
					return true;
		return false;
	}

	/**
	 * The passed control is ignored here; each selected item's own control is checked instead, and
	 * every item must pass. A terminated application can be deleted, while a snapshot or profile
	 * can be deleted only while its session still runs, so selecting a running application returns
	 * false.
	 */
	boolean isDeleteEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 0)
			return false;
		for(TreeItem item : selection) {
			control = getSessionControl(item);
			if(control == null)
				return false;
			if(isApplication(item)) {
				if(!control.isTerminated())
					return false;
			} else if(isMemorySnapshot(item) || isPerformanceProfile(item)) {
				if(control.isTerminated())
					return false;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Save needs no Control, so it also works for closed sessions.
	 */
	boolean isSaveEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]))
			return true;
		return false;
	}

	boolean isWatchEnabled(TreeItem[] selection, Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null) {
			if(control.isTerminated() == false && control.isMemoryProfilingEnabled() == true) {
				return true;
			}
		}
		return false;
	}

	boolean isViewExtensionEnabled(TreeItem[] selection,  Control control) {
		if(selection.length == 1 && isApplication(selection[0]) && control != null) {
			if(control.isTerminated() == false && control.isMemoryProfilingEnabled() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The Control of the current selection is read once and given to every predicate;
	 * isDeleteEnabled alone reads controls per item.
	 */
	private void enablePlayerToolbar() {
		TreeItem[] selection = tree.getSelection();
		Control control = getSessionControl();

		ViewFactory.enableToolbarAction(toolbar, Monitor.RESUME, isResumeEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.SUSPEND, isSuspendEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.TERMINATE, isTerminateEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.GC, isGCEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.MEMORY_SNAPSHOT, isMemorySnapshotEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.LOITERING_OBJECTS, isLoiteringObjectsEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.ALLOCATION_TRACE, isAllocationTraceEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.PERFORMANCE_PROFILE, isPerformanceProfileEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.CLEAR, isClearEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.DELETE, isDeleteEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.LAUNCH, isLaunchEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.CLEAR_VIEWS, isClearViewsEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.HIDE_EDITORS, isHideEditorsEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.SAVE, isSaveEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.WATCH, isWatchEnabled(selection, control));
		ViewFactory.enableToolbarAction(toolbar, Monitor.VIEWEXTENSION, isViewExtensionEnabled(selection, control));
	}

	class TreeSelectionListener extends MonitorBase.TreeSelectionListenerBase {
		@Override
		public void widgetSelected(SelectionEvent e) {
			enablePlayerToolbar();
		}
	}

	/**
	 * Saves a session in the background. The constructor schedules the calculation itself, so
	 * creating an instance starts the save and the caller can drop the reference.
	 */
	static class SaveController extends Calculation {
		private SessionBase session;
		private File directory;

		SaveController(String calculationName, SessionBase session, File directory) {
			super(calculationName, false, false, 0);
			this.session = session;
			this.directory = directory;
			schedule();
		}

		@Override
		protected void doCalculation(ProgressMeter progress) {
			try {
				// An IOException is only logged; the user gets no dialog and the view is not
				// refreshed.
				session.save(directory, null);
			} catch(IOException ioe) {
				GlobalLog.log(ioe.getLocalizedMessage(), ioe);
			}
		}

		@Override
		protected Runnable doViewUpdate() {
			return null;
		}
	}

	void doGC(IAction action) {
		doGC(getSessionControl());
	}

	/**
	 * Guards against a missing or terminated control, because the toolbar state can be stale when
	 * the action fires.
	 */
	void doGC(Control control) {
		if(control != null && !control.isTerminated()) {
			control.runGC();
		}
	}

	void doTerminate(IAction action) {
		Control control = getSessionControl();
		if(control != null && !control.isTerminated()) {
			// updateView runs after the state change so the tree and toolbar reflect the new
			// state.
			control.terminate();
			updateView();
		}
	}

	void doSuspend(IAction action) {
		Control control = getSessionControl();
		if(control != null && !control.isTerminated()) {
			control.suspend();
			updateView();
		}
	}

	void doResume(IAction action) {
		Control control = getSessionControl();
		if(control != null && !control.isTerminated()) {
			control.resume();
			updateView();
		}
	}

	void doMemorySnapshot(IAction action) {
		doMemorySnapshot(getSessionControl(), getSessionInfo());
		// Called after scheduling so the snapshot button greys out at once, since
		// blockMemorySnapshot is now true.
		enablePlayerToolbar();
	}

	/** Takes a memory snapshot in the background */
	private class MemorySnapshotJob extends WorkspaceJob {
		/**
		 * The control and info are captured when the job is created, so a later change of tree
		 * selection does not affect the running snapshot.
		 */
		private Control fControl;
		private Info fInfo;
		public MemorySnapshotJob(Control control, Info info){
			super(Messages.getString("Monitor.JobName")); //$NON-NLS-1$
			fControl = control;
			fInfo = info;
		}
		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) {
			// If the session is gone or has terminated, the job records nothing and only clears
			// the block flag below.
			if(fControl != null && !fControl.isTerminated()) {
				monitor.beginTask(Messages.getString("Monitor.JobDescription"), 100); //$NON-NLS-1$
				// mark blocks while the snapshot is taken and returns its timestamp, which becomes
				// both the snapshot key and the date shown in its label.
				long ts = fControl.mark(Control.ProfilingOptions.MEMORY, monitor);
				monitor.worked(50);
				if(monitor == null || !monitor.isCanceled()) {
					DateFormat formatter = DateFormat.getDateTimeInstance();
					// The timestamp is formatted in the default locale's date and time style and
					// inserted into the localized label.
					String localizedDate = formatter.format(new Date(ts));
					fInfo.setMemorySnapshot(Messages.format("ui.Monitor.1",new Object[]{localizedDate}), ts); //$NON-NLS-1$
					monitor.worked(90);
					monitor.done();
					// updateView touches SWT widgets, which must be used on the display thread, so
					// it is posted there rather than called from the job thread.
					Display.getDefault().asyncExec(new Runnable(){
						@Override
						public void run() {
							updateView();
						}
					});
				}
			}
			// Cleared on each normal return, including cancellation and a terminated session, so
			// the snapshot action can be enabled again.
			blockMemorySnapshot = false;
			return Status.OK_STATUS;
		}
	}

	/** Is called from UI to initiate a memory snapshot */
	void doMemorySnapshot(Control control, Info info) {
		// Set on the UI thread before scheduling, so a second click cannot queue another snapshot
		// while this one is pending.
		blockMemorySnapshot = true;
		MemorySnapshotJob newJob = new MemorySnapshotJob(control, info);
		// A user job is shown to the user with its progress instead of running silently.
		newJob.setUser(true);
		newJob.schedule();
	}

	void doPerformanceProfile(IAction action) {
		Control control = getSessionControl();
		if(control != null && !control.isTerminated()) {
			Info info = getSessionInfo();

			// Get detailed profile at first invocation
			if(!lastClearPerformanceData.containsKey(info)){
				// On the first profile of a session, the start comes from firstPerformanceMark; a
				// result of -1 means there is no start, so no profile is recorded and only the
				// view is refreshed.
				long ts = control.firstPerformanceMark();
				if(ts != -1)
					lastClearPerformanceData.put(info, new Long(ts));
			}
			if(lastClearPerformanceData.containsKey(info)){
				// The start is the stored mark and the end is a new mark. For example, with a
				// clear at T1 and profiles at T2 and then T3, both profiles start at T1, because
				// this method never advances the stored start; only doClear does.
				long ts1 = lastClearPerformanceData.get(info).longValue();;
				long ts2 = control.mark(Control.ProfilingOptions.PERFORMANCE, null);
				DateFormat formatter = DateFormat.getDateTimeInstance();
				String localizedDate1 = formatter.format(new Date(ts1));
				String localizedDate2 = formatter.format(new Date(ts2));
				String desc = Messages.format("ui.Monitor.2",new Object[]{localizedDate1,localizedDate2}); //$NON-NLS-1$
				info.setPerformanceProfile(desc, ts1, ts2);
			}
			updateView();
		}
	}

	void doClear(IAction action) {
		doClear(getSession());
	}

	/**
	 * The extension view is looked up in the plugin's panel map by the session identifier as a
	 * string and cast to ViewExtension; anything thrown while starting it is logged, not shown.
	 */
	void doViewExtension(IAction action){
		Control control = getSessionControl();
		if(control != null && !control.isTerminated()){
			HashMap<String, CustomView> memoryUsagePanel = ProfilerPlugin.getDefault().memoryUsagePanel;
			ViewExtension viewExtension = (ViewExtension) memoryUsagePanel.get(String.valueOf(getSessionInfo().getIdentifier()));
			if(viewExtension != null){
				try {
					viewExtension.start(getSession(), getSite().getPage());
				} catch (Throwable e) {
					GlobalLog.log(null, e);
				}
			}
		}
	}

	/**
	 * Records a new performance mark as the start for the next profile of this session; profiles
	 * already listed keep their own timestamps.
	 */
	void doClear(SessionBase session) {
		Control control = session.getSessionControl();
		if(control != null && !control.isTerminated()) {
			SessionInfo info = session.getSessionInfo();
			long ts = control.mark(Control.ProfilingOptions.PERFORMANCE, null);
			lastClearPerformanceData.put(info, new Long(ts));
		}
	}

	void doSave(IAction action) {
		// The dialog opens in the user's home directory; a cancel returns null and nothing is
		// saved.
		DirectoryDialog dialog = new DirectoryDialog(getSite().getShell(), SWT.SAVE);
		dialog.setMessage(Messages.getString("ui.Monitor.3")); //$NON-NLS-1$
		dialog.setFilterPath(System.getProperty("user.home")); //$NON-NLS-1$
		String directory = dialog.open();
		if(directory != null && directory.length() > 0) {
			SessionBase session = getSession();
			new SaveController(Messages.getString("ui.Monitor.8"), session, new File(directory)); //$NON-NLS-1$
		}
	}

	/**
	 * Items are handled one by one, and updateView runs once after the loop. A snapshot's removal
	 * returns its timestamp for unmark, a profile returns its start and end pair, and an
	 * application is moved from the active and closed collections into the deleted one before its
	 * Control is closed.
	 */
	void doDelete(IAction action) {
		if (tree.getSelectionCount() > 0) {
			for (TreeItem item : tree.getSelection()) {
				Control control = getSessionControl(item);
				Info info = getSessionInfo(item);
				if (isMemorySnapshot(item)) {
					control.unmark(info.removeMemorySnapshot(item.getText()), Control.ProfilingOptions.MEMORY);
				} else if (isPerformanceProfile(item)) {
					long timestamps[] = info.removePerformanceProfile(item.getText());
					// pass only ending timestamp here
					control.unmark(timestamps[1], Control.ProfilingOptions.PERFORMANCE);
				} else if (isApplication(item)) {
					ProfilerPlugin p = ProfilerPlugin.getDefault();
					p.activePlayerSessions.remove(info);
					p.closedPlayerSessions.remove(info);
					p.deletedPlayerSessions.add(info);
					// The whole deleted collection is passed on each time, not only the session
					// just added.
					p.deleteSessions(p.deletedPlayerSessions);

					if(control != null) {
						control.close(); // terminate session
					}
				}
			}
			updateView();
		}
	}

	void doLaunch(IAction action) {
		ProfilerPlugin profilerPlugin = ProfilerPlugin.getDefault();
		// Nothing happens, and the launch list is left unsaved, when the profiler is disabled.
		if(!profilerPlugin.isProfilerEnabled()) {
			return;
		}
		LaunchDialog d = new LaunchDialog(getSite().getShell());
		// The dialog is pre-filled with the stored launch list, and the edited list is written
		// back below whether or not the user confirmed.
		d.setURLs(getApplications());
		d.setBlockOnOpen(true);
		if(d.open() == Window.OK) {
			String app = d.getURL();
			int timeout = d.getTimeout();
			boolean connectOnly = d.acceptConnectionOnly();
			try {
				// The reminder about tabbed content is shown only for targets that look like web
				// resources and only when a program is actually being launched.
				if (!connectOnly) {
					// Determine whether the launch target is or might be a web resource
					// and remind the user about tabbed content.
					if(app != null && ( app.startsWith("http://") || app.startsWith("https://") || app.endsWith(".html") || app.endsWith(".htm") )) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						ViewFactory.showTabbedBrowserWarning(profilerPlugin.getPreferenceStore());
					}
				}
				profilerPlugin.setLastURL(app);

				// The profiler client starts before anything is launched so it can accept the
				// application's connection; in connect-only mode this is the last step.
				profilerPlugin.client.start(timeout, new Version(DEFAULT_AIR_VERSION_2_6));

				if (!connectOnly) {
					// Determine what sort of entity is being launched and go.
					if(app != null && ( app.startsWith("http://") || app.startsWith("https://") || app.endsWith(".html") || app.endsWith(".htm") )) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						launchBrowser(getPreferredBrowser(), app);
					} else if(app != null && app.endsWith(".swf")) { //$NON-NLS-1$
						launchPlayer(getPreferredPlayer(), app);
					} else if(app != null && app.endsWith("-app.xml")) { //$NON-NLS-1$
						launchAIR(getPreferredAIR(app), app);
					} else {
						throw new RuntimeException(Messages.format("ui.Monitor.4",new Object[]{app})); //$NON-NLS-1$
					}
				}
			} catch(Throwable ex) {
				GlobalLog.log(null, ex);
			}
		}
		setApplications(d.getURLs());
		savePreferences();
	}

	/**
	 * A null browser makes launchApplication fall back to the program registered for ".html".
	 */
	private void launchBrowser(String browser, String url) {
		launchApplication(browser, url, ".html"); //$NON-NLS-1$
	}

	private void launchPlayer(String player, String url) {
		launchApplication(player, url, ".swf"); //$NON-NLS-1$
	}

	/**
	 * A null ADL path means getPreferredAIR has already shown an error, and the exception thrown
	 * here ends up in doLaunch's catch.
	 */
	private void launchAIR(String air, String url) {
		if (air == null)
			throw new RuntimeException(Messages.format("ui.Monitor.4",new Object[]{url})); //$NON-NLS-1$
		launchApplication(air, url, null);
	}

	/** Launches <tt>app</tt> on <tt>url</tt>.  If <tt>app</tt> is <tt>null</tt>, tries
	 * to find the right default application based on the URL.  <tt>ext</tt> is the
	 * file extension of the file ("like .html") or <tt>null</tt> for provided
	 * applications. This is the single place that actually launches something.
	 */
	private void launchApplication(String app, String url, String ext) {
		// On Mac OS X everything goes through the "open" command; other systems run the program
		// directly or use the program registered for the extension.
		if (System.getProperty("os.name").equals("Mac OS X")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Use Mac "open" command
			if (app != null) {
				// Does app end with ".app"?
				String bundle = app;
				// For "/Applications/Foo.app" the main program path becomes
				// "/Applications/Foo.app/Contents/MacOS/Foo", while "open" is still given bundle,
				// which keeps the value passed in.
				if (app.endsWith(".app")) { //$NON-NLS-1$
					// Find the main program inside the bundle; "open" itself is given the bundle
					String[] pathElements = app.split("/"); //$NON-NLS-1$
					String lastElement = pathElements[pathElements.length - 1];
					lastElement = lastElement.substring(0, lastElement.length() - ".app".length()); //$NON-NLS-1$
					app += "/Contents/MacOS/"+lastElement; //$NON-NLS-1$
				}
				try {
					// The arguments go to exec as an array without a shell, so spaces in the
					// bundle or URL do not split them; exec failures are ignored.
					Runtime.getRuntime().exec(new String[] {"open", "-a", bundle, url} ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				} catch (IOException e) {
					// do nothing - we don't really care
				}
			} else {
				try {
					// With no application configured, "open" picks the system default for the URL.
					Runtime.getRuntime().exec(new String[] {"open", url} ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (IOException e) {
					// do nothing - we don't really care
				}
			}
		} else {
			// Use default behavior of opening via extension.  If the extension is null
			// this leads to failure.
			if (app != null) {
				try {
					// The program and the URL are passed as separate arguments, with no shell, so
					// the URL is not split or interpreted.
					Runtime.getRuntime().exec(new String[] {app, url});
				} catch (IOException e) {
					// do nothing - we don't really care
				}
			} else {
				// The program is chosen by file extension, ".html" or ".swf"; the ADL path never
				// reaches this branch because launchAIR rejects a null program first.
				Program p = Program.findProgram(ext);
				p.execute (url);
			}
		}
	}

	void doLiveObjects(IAction action) {
		Info info = getSessionInfo();
		Control control = getSessionControl();
		if (control != null && !control.isTerminated()) {
			// The session identifier is the view's secondary id, so each session gets its own
			// live-objects view.
			LiveObjects liveObjects = (LiveObjects)ViewFactory.showView(this, "com.adobe.flash.profiler.ui.LiveObjects", info, String.valueOf(info.getIdentifier())); //$NON-NLS-1$
			liveObjects.setMonitor(this);
			liveObjects.setSessionControl(control);
			liveObjects.setSessionInfo(info);
			// Table preferences are applied after the monitor, control and info are set on the
			// view.
			liveObjects.applyTablePreferences();
			// The controller is read from the active sessions only; it is null until the agent
			// dialog of the session has closed.
			LiveObjects.Controller c = ProfilerPlugin.getDefault().activePlayerSessions.get(info);
			if (c != null)
				c.setView(liveObjects);
		}
	}

	/**
	 * Delegates to the plugin, so all profiler views are cleared regardless of the selection.
	 */
	void doClearViews(IAction action) {
		ProfilerPlugin.getDefault().clearViews();
	}

	void doHideEditors(IAction action) {
		getSite().getPage().setEditorAreaVisible(false);
	}

	/** 
	 * Saves the application names
	 */
	private void setApplications(String[] applications) {
		// The key combines a fixed prefix with the runtime class name, so a subclass keeps a
		// separate list; getApplications and getPreferenceKeyInfo build the same key.
		String key = "com.adobe.flash.profiler.LaunchURL," + getClass().getName(); //$NON-NLS-1$
		preferences.setValue(key, LaunchDialog.createList(applications));
	}

	/**
	 * Gets the applications.  Returns an empty array if none are stored.
	 */
	private String[] getApplications() {
		String key = "com.adobe.flash.profiler.LaunchURL," + getClass().getName(); //$NON-NLS-1$
		String[] apps;
		// With no stored key the result is an empty array, so the launch dialog starts with an
		// empty list.
		if (preferences.contains(key))
			apps = LaunchDialog.parseString(preferences.getString(key));
		else
			apps = new String[0];
		return apps;
	}

	/**
	 * Returns the player to use (from the preferences), or
	 * <code>null</code> if no player has been explicitly
	 * configured.
	 */
	private String getPreferredPlayer()
	{
		// An empty or whitespace-only setting becomes null, which makes launchApplication use the
		// system default for ".swf".
		String s = preferences.getString("com.adobe.flash.profiler.Player"); //$NON-NLS-1$
		if (s == null || s.trim().length() == 0)
			return null;
		return s;
	}

	/**
	 * Returns the browser to use (from the preferences), or
	 * <code>null</code> if no browser has been explicitly
	 * configured.
	 */
	private String getPreferredBrowser()
	{
		String s = preferences.getString("com.adobe.flash.profiler.Browser"); //$NON-NLS-1$
		if (s == null || s.trim().length() == 0)
			return null;
		return s;
	}

	/**
	 * Returns the AIR ADL command to use, or <code>null</code> 
	 * if no valid command was found.
	 */
	private String getPreferredAIR(String app)
	{
		// The parameter is replaced by the formatted message, which is then used only as the title
		// of the error dialogs below.
		app = Messages.format("ui.Monitor.4",new Object[]{app}); //$NON-NLS-1$

		String adlExecutable = "adl"; //$NON-NLS-1$
		// Windows uses "adl.exe" and Mac OS X uses "adl"; any other OS gets an error dialog and
		// null.
		if("win32".equals(Platform.getOS()))//$NON-NLS-1$
		{
			adlExecutable = "adl.exe"; //$NON-NLS-1$
		}
		else if( !"macosx".equals( Platform.getOS() ) )//$NON-NLS-1$
		{
			MessageDialog.openError(getSite().getShell(), app, Messages.format("ui.Monitor.6", new Object[]{Platform.getOS()})); //$NON-NLS-1$
			return null;
		}

		//get the SDK whose ADL is used
		IFlexSDK sdk = getLatestAIRFlexSDK();
		if(sdk == null){
			MessageDialog.openError(getSite().getShell(), app, Messages.getString("ui.Monitor.5")); //$NON-NLS-1$
			return null;
		}

		// The executable is expected in the SDK's "bin" folder, and its existence is checked so a
		// missing file gives a dialog naming the path instead of a failed exec.
		IPath adl = sdk.getLocation().append("bin").append(adlExecutable); //$NON-NLS-1$
		if(!adl.toFile().exists()) {
			MessageDialog.openError(getSite().getShell(), app, Messages.format("ui.Monitor.7", new Object[]{adl.toOSString()})); //$NON-NLS-1$
			return null;
		}

		return adl.toOSString();
	}

	/**
	 * Gets the default Flash SDK from the Flex SDK preferences.
	 */
	private IFlexSDK getLatestAIRFlexSDK() {
		// Takes the default SDK from the project SDK preferences; it may be null, which
		// getPreferredAIR reports to the user.
		IFlexSDKPreferences flexSDKPreferences = FlexProjectCore.getDefault().getFlexSDKPreferences();
		return flexSDKPreferences.getDefaultFlashSDK();
	}

	@Override
	protected KeyInfo[] getPreferenceKeyInfo() {
		// Declares the three preference keys this view reads: the launch list, which defaults to
		// empty, and the player and browser settings.
		@SuppressWarnings("nls")
		KeyInfo[] keyInfos = new KeyInfo[] {
				new KeyInfo("com.adobe.flash.profiler.LaunchURL," + getClass().getName(), "", String.class),
				new KeyInfo("com.adobe.flash.profiler.Player", "com.adobe.flash.profiler.Player", String.class),
				new KeyInfo("com.adobe.flash.profiler.Browser", "com.adobe.flash.profiler.Browser", String.class)
		};
		return keyInfos;
	}
}
