/*
 * Acts as the profiler plug-in's activator and keeps the bookkeeping for every profiling session.
 * start installs two ProfilerAgent.swf copies into the plug-in state location, builds the Client
 * with the port from preferences, and registers a ConnectionListener. That listener's file and
 * player events move Info keys between the active, closed and file lists, and open monitor views
 * on the display thread. A player connection switches to the profiling perspective and runs the
 * agent dialog, which creates the Controller, live views and per-session extensions, keyed by
 * identifier string in customAction and memoryUsagePanel. stop writes view ID pairs into the
 * "saveViewIDs" preference, which clearViews later reads to hide those views.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.LivePerformanceListener;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.ext.ui.CustomView;
import com.adobe.flash.profiler.internal.Client;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.internal.PlayerConfiguration;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flash.profiler.ui.LiveObjects.Controller;
import com.adobe.flash.profiler.util.ImageStore;
import com.adobe.flash.profiler.util.Installer;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;
import com.adobe.flexbuilder.project.FlexBuilderInstallation;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.ui.asn.ASNUIBridge;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Also listens to preference changes, to retarget the client port, and to perspective changes, to
 * restore session views after a perspective reset.
 */
public class ProfilerPlugin extends AbstractUIPlugin
		implements Preferences.IPropertyChangeListener, IPerspectiveListener
{
	/**
	 * Appended to the state location to give one subfolder per agent build, each holding its own
	 * ProfilerAgent.swf.
	 */
	private static final String SWF_VERSION_11_COMPAT = "/11/"; //$NON-NLS-1$
	private static final String SWF_VERSION_10_COMPAT = "/10/"; //$NON-NLS-1$
	/**
	 * Used by profile when the project's SDK is missing or reports no AIR version.
	 */
	private static final String DEFAULT_AIR_VERSION_2_6 = "2.6"; //$NON-NLS-1$
	
	public static final String PLUGIN_ID = "com.adobe.flash.profiler"; //$NON-NLS-1$
	/**
	 * Set by the constructor and nulled in stop, so getDefault returns null outside that window.
	 */
	private static ProfilerPlugin plugin;
	public Client client;
	private ImageStore imageStore;
	/**
	 * Insertion-ordered map of connected players; the value stays null from playerConnected until
	 * showAgentDialog puts the Controller it creates.
	 */
	LinkedHashMap<Info, Controller> activePlayerSessions;
	/**
	 * Players that disconnected after a Controller existed; getSession falls back to this map once
	 * the client no longer knows the session.
	 */
	LinkedHashMap<Info, Session> closedPlayerSessions;
	List<Info> deletedPlayerSessions;
	List<Info> activeFileSessions;
	List<Info> closedFileSessions;
	Preferences preferences;
	private File profilerAgentSwfVer10;
	private File profilerAgentSwfVer11;
	/**
	 * Extension instances from the CustomViews registry point, grouped per session identifier
	 * string and stopped when that player disconnects.
	 */
	HashMap<String,ArrayList<ViewExtension>> customAction;
	/**
	 * One CustomView per memory-profiled session, keyed by identifier string; deleteSessions hides
	 * the view and removes its entry.
	 */
	HashMap<String,CustomView> memoryUsagePanel;
	private IActionScriptProject lastProject;
	private String lastURL;
	/**
	 * Filled on a perspective "reset" with "viewId:secondaryId" strings and replayed on
	 * "resetComplete".
	 */
	private ArrayList<String> restoreSession;
	
	public ProfilerPlugin()
	{
		plugin = this;
	}
	
	@Override
	public void start(BundleContext context) throws Exception // NO_UCD: Inherited from superclass
	{
		super.start(context);
		preferences = getPluginPreferences();
		// Registering here lets later port edits in preferences reach the client through
		// propertyChange.
		preferences.addPropertyChangeListener(this);
		
		// Removes leftover temp files from earlier runs before this run creates its own.
		cleanPrevSessionFiles();

		// mkdir creates only the last folder level, so this relies on the state location directory
		// already existing.
		File profilerAgentPath = new Path(getStateLocation() + SWF_VERSION_10_COMPAT).toFile();
		if (!profilerAgentPath.exists())
			profilerAgentPath.mkdir();
		profilerAgentSwfVer10 = new File(profilerAgentPath, "ProfilerAgent.swf"); //$NON-NLS-1$
		// Hands the bundled /10/ agent resource to Installer for the version-10 file; the same
		// steps follow for /11/.
		Installer.install(profilerAgentSwfVer10, Installer.class.getResourceAsStream("/10/ProfilerAgent.swf")); //$NON-NLS-1$

		profilerAgentPath = new Path(getStateLocation() + SWF_VERSION_11_COMPAT).toFile();
		if (!profilerAgentPath.exists())
			profilerAgentPath.mkdir();
		profilerAgentSwfVer11 = new File(profilerAgentPath, "ProfilerAgent.swf"); //$NON-NLS-1$
		Installer.install(profilerAgentSwfVer11, Installer.class.getResourceAsStream("/11/ProfilerAgent.swf")); //$NON-NLS-1$

		customAction = new HashMap<String,ArrayList<ViewExtension>>();
		memoryUsagePanel = new HashMap<String,CustomView>();
		activePlayerSessions = new LinkedHashMap<Info, Controller>();
		activeFileSessions = new ArrayList<Info>();
		closedPlayerSessions = new LinkedHashMap<Info, Session>();
		deletedPlayerSessions = new ArrayList<Info>();
		closedFileSessions = new ArrayList<Info>(); 
		
		client = new Client();
		client.setPort(preferences.getInt("com.adobe.flash.profiler.PortNumber")); //$NON-NLS-1$
		client.setProfilerAgentForSwfVersion11(profilerAgentSwfVer11);
		client.setProfilerAgentForSwfVersion10(profilerAgentSwfVer10);
		// Both agents are registered, and the version-11 file is also set as the default.
		client.setDefaultProfilerAgent(profilerAgentSwfVer11);
		client.addConnectionListener(new ConnectionListener());
		
		// Deferred to the display thread because the active workbench window is only available
		// from the UI thread.
		getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(ProfilerPlugin.this);
			}
		});
	}
	
	/**
	 * Best effort: if the temp directory can't be found, list stays null and nothing is deleted,
	 * and a failed delete doesn't stop the remaining ones.
	 */
	private void cleanPrevSessionFiles()
	{
		File[] list = null;
		try
		{
			// The temp file created here to locate the temp dir also matches the prefix and is removed below.
			File tempDir = File.createTempFile("flex-profiling-", "").getParentFile(); //$NON-NLS-1$ //$NON-NLS-2$
			list = tempDir.listFiles(new FilenameFilter()
													{
														public boolean accept(File dir, String name)
														{
															return name.startsWith("flex-profiling-"); //$NON-NLS-1$
														}
													});
		}
		catch (Throwable ex)
		{
		}
		
		if (list != null)
		{
			for (int i = 0, len = list.length; i < len; i++)
			{
				try
				{
					list[i].delete();
				}
				catch (Throwable e)
				{
				}
			}
		}
	}

	/**
	 * Reacts only to the port key; together with the non-null check below, the rule is that the
	 * new value exists and differs from the old one. Example: old 9999, new "9998" gives
	 * setPort(9998), while a non-numeric value is ignored and the current port stays.
	 */
	public void propertyChange(Preferences.PropertyChangeEvent event)
	{
		String propName = event.getProperty();
		if ("com.adobe.flash.profiler.PortNumber".equals(propName)) //$NON-NLS-1$
		{
			Object oldValue = event.getOldValue();
			Object newValue = event.getNewValue();
			boolean isDifferent = (oldValue == null && newValue != null) ||
			                      (oldValue != null && newValue == null) ||
			                      (oldValue != null && newValue != null && !oldValue.equals(newValue));
			if (isDifferent && newValue != null)
			{
				try
				{
					client.setPort(Integer.parseInt(newValue.toString()));
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception // NO_UCD: Inherited from superclass
	{
		// Runs before the maps are cleared below, so the views of live and closed sessions can be
		// found and hidden later; being called twice, the second call extends what the first
		// stored.
		saveViewIDs(activePlayerSessions.keySet());
		saveViewIDs(closedPlayerSessions.keySet());

		try
		{
			PlayerConfiguration.cleanup();
			plugin = null;
			client.stop();
			activeFileSessions.clear();
			activePlayerSessions.clear();

			if (imageStore != null)
				imageStore.dispose();
		}
		catch (IOException ex)
		{
			GlobalLog.log(null, ex);
			throw ex;
		}
		finally
		{
			// Preferences are saved even when cleanup throws; that IOException is logged and
			// rethrown, so super.stop is then skipped.
			savePluginPreferences();
		}

		super.stop(context);
	}

	public static ProfilerPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Looks in the client's live sessions first, then in closed player sessions; returns null if
	 * neither holds info.
	 */
	public SessionBase getSession(Info info)
	{
		SessionBase s = client.getSession(info);

		if (s == null)
			s = (SessionBase)closedPlayerSessions.get(info);

		return s;
	}

	/**
	 * File events only update the file lists and refresh the offline monitor; player events also
	 * manage Controllers, extensions and the agent dialog.
	 */
	class ConnectionListener implements com.adobe.flash.profiler.internal.ConnectionListener
	{
		public void fileOpened(Info info)
		{
			activeFileSessions.add(info);
			showPerspective(null, info, false, "com.adobe.flash.profiler.ui.OfflineMonitor"); //$NON-NLS-1$
		}

		public void fileClosed(Info info, Session session)
		{
			activeFileSessions.remove(info);
			closedFileSessions.add(info);
			showPerspective(null, info, false, "com.adobe.flash.profiler.ui.OfflineMonitor"); //$NON-NLS-1$
		}

		public void playerConnected(Info info)
		{
			// A null placeholder marks the player as connected until showAgentDialog replaces it
			// with its Controller.
			activePlayerSessions.put(info, null);
			showPerspective(activePlayerSessions, info, true, "com.adobe.flash.profiler.ui.Monitor"); //$NON-NLS-1$
		}

		public void playerDisconnected(final Info info, final Session session)
		{
			// Runs on the display thread, the same thread as showPerspective and showAgentDialog,
			// so the session maps are changed from one thread only.
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					Controller c = activePlayerSessions.remove(info);

					if (c != null)
					{
						c.stop();
					}
					
					// Every extension attached to this session by processExtensionRegistry is
					// stopped; null entries are skipped.
					ArrayList<ViewExtension> actionList = customAction.get(String.valueOf(info.getIdentifier()));
					
					if (actionList != null)
					{
						for (int ix=0;ix<actionList.size();ix++)
						{
							ViewExtension action = actionList.get(ix);
							if (action != null)
							{
								action.stop();
							}
						}
					}
					
					ViewExtension viewExtension = memoryUsagePanel.get(String.valueOf(info.getIdentifier()));
					if (viewExtension != null)
					{
						viewExtension.stop();
					}

					// Only players that got a Controller become closed sessions; one that
					// disconnects while still a null placeholder is simply dropped.
					if (c != null)
						closedPlayerSessions.put(info, session);

					showPerspective(null, info, false, "com.adobe.flash.profiler.ui.Monitor"); //$NON-NLS-1$
				}
			});
		}
	}

	/**
	 * Builds a flat comma-separated list of primaryId,secondaryId pairs: two fixed pairs per
	 * session, then every pair from info.getViews(). For identifier 3 with no extra views the text
	 * added is
	 * "com.adobe.flash.profiler.ui.LiveObjects,3,com.adobe.flash.profiler.ext.ui.MemoryUsageGraph,3,".
	 */
	private void saveViewIDs(Collection<Info> playerSessions)
	{
		StringBuilder b = new StringBuilder();
		Iterator<Info> i = playerSessions.iterator();

		while (i.hasNext())
		{
			Info info = i.next();

			b.append("com.adobe.flash.profiler.ui.LiveObjects"); //$NON-NLS-1$
			b.append(',');
			b.append(info.getIdentifier());
			b.append(',');
			b.append("com.adobe.flash.profiler.ext.ui.MemoryUsageGraph"); //$NON-NLS-1$
			b.append(',');
			b.append(info.getIdentifier());
			b.append(',');

			Iterator<?> j = info.getViews();

			while (j.hasNext())
			{
				String[] viewID = (String[])j.next();
				b.append(viewID[0]);
				b.append(',');
				b.append(viewID[1]);
				b.append(',');
			}
		}

		String value = preferences.getString("saveViewIDs"); //$NON-NLS-1$
		
		if (value == null)
			value = b.toString();
		else
			value = value + b.toString();
		
		preferences.setValue("saveViewIDs", value); //$NON-NLS-1$
	}

	/**
	 * Reads the saved list two tokens at a time as primary and secondary ID and hides every view
	 * still open, then hides the views of the sessions held in memory. Without an active page
	 * nothing is hidden.
	 */
	void clearViews()
	{
		StringTokenizer t = new StringTokenizer(preferences.getString("saveViewIDs"), ","); //$NON-NLS-1$ //$NON-NLS-2$
		IWorkbench workBench = getWorkbench();
		IWorkbenchWindow window = workBench.getActiveWorkbenchWindow();
		IWorkbenchPage page = null;
		page = window != null ? window.getActivePage() : null;

		if (page == null)
			return;

		while (t.hasMoreTokens())
		{
			String primaryID = t.nextToken();
			t.hasMoreTokens();
			String secondaryID = t.nextToken();

			IViewReference ref = page.findViewReference(primaryID, secondaryID);
			if (ref != null)
				page.hideView(ref);
		}

		clearActiveViews(activePlayerSessions.keySet(), page);
		clearActiveViews(closedPlayerSessions.keySet(), page);
	}

	/**
	 * Hides the live-objects and memory-graph views whose secondary ID is the session identifier,
	 * plus each extra view pair that info reports.
	 */
	void clearActiveViews(Collection<Info> playerSessions, IWorkbenchPage page)
	{
		Iterator<Info> i = playerSessions.iterator();

		while (i.hasNext())
		{
			Info info = i.next();

			IViewReference ref = page.findViewReference("com.adobe.flash.profiler.ui.LiveObjects", String.valueOf(info.getIdentifier())); //$NON-NLS-1$

			if (ref != null)
				page.hideView(ref);

			ref = page.findViewReference("com.adobe.flash.profiler.ext.ui.MemoryUsageGraph", String.valueOf(info.getIdentifier())); //$NON-NLS-1$
			
			if (ref != null)
				page.hideView(ref);

			Iterator<?> j = info.getViews();

			while (j.hasNext())
			{
				String[] viewID = (String[])j.next();
				ref = page.findViewReference(viewID[0], viewID[1]);

				if (ref != null)
					page.hideView(ref);
			}
		}
	}

	/**
	 * syncExec blocks the caller until the views are hidden. The caller's collection is always
	 * cleared, also when no window exists or a WorkbenchException occurs.
	 */
	void deleteSessions(final Collection<Info> playerSessions)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				IWorkbench workBench = getWorkbench();
				IWorkbenchWindow window = workBench.getActiveWorkbenchWindow();

				if (window == null)
				{
					playerSessions.clear();

					return;
				}

				try
				{
					IWorkbenchPage page = window.getActivePage();
					Iterator<Info> i = playerSessions.iterator();

					while (page != null && i.hasNext())
						deleteView(page, i.next());

					if (page != null)
					{
						// Showing the Monitor again lets it refresh its list after the deletions.
						MonitorBase monitor = (MonitorBase)page.showView("com.adobe.flash.profiler.ui.Monitor"); //$NON-NLS-1$
						monitor.updateView();
					}
				}
				catch (WorkbenchException ex)
				{
					GlobalLog.log(null, ex);
				}

				playerSessions.clear();
			}

			// Besides hiding the views, removes the session's memory panel entry so it isn't
			// hidden twice.
			private void deleteView(IWorkbenchPage page, Info info)
			{
				IViewReference ref = page.findViewReference("com.adobe.flash.profiler.ui.LiveObjects", String.valueOf(info.getIdentifier())); //$NON-NLS-1$

				if (ref != null)
				{
					page.hideView(ref);
				}
				
				String id = String.valueOf(info.getIdentifier());
				ViewExtension viewExtension = memoryUsagePanel.get(id);
				if (viewExtension != null)
				{
					viewExtension.hideView();
					memoryUsagePanel.remove(id);
				}
				
				Iterator<String[]> i = info.getViews();
				String viewID[];

				while (i.hasNext())
				{
					viewID = i.next();
					ref = page.findViewReference(viewID[0], viewID[1]);

					if (ref != null)
					{
						page.hideView(ref);
					}
				}
			}
		};

		PlatformUI.getWorkbench().getDisplay().syncExec(r);
	}

	/**
	 * The dialog blocks until closed. A Controller is created and stored whatever the result; if
	 * the client no longer has the session, only the monitor is refreshed. The three profiling
	 * options follow the dialog's choices, and listeners and views are attached before the session
	 * is resumed, which happens only on OK.
	 */
	private void showAgentDialog(IWorkbenchWindow window, IWorkbenchPage page, Monitor monitor,
								 Map<Info, Controller> activeSessions, Info info) throws WorkbenchException
	{
		Shell s = window.getShell();
		s.forceActive();

		AgentDialog d = new AgentDialog(s);
		d.setApplication(info.getApplication());
		d.setHost(info.getHostName());
		d.setBlockOnOpen(true);
		
		int result = d.open();

		Controller c = new Controller(Messages.getString("ui.ProfilerPlugin.1"), info); //$NON-NLS-1$

		if (activeSessions != null)
			activeSessions.put(info, c);

		SessionBase session = client.getSession(info);

		if (session == null)
		{
			monitor.updateView();

			return;
		}

		session.addLiveMemoryListener(c);
		session.getSessionControl().enableProfiling(Control.ProfilingOptions.MEMORY, d.enableMemoryProfiling());
		session.getSessionControl().enableProfiling(Control.ProfilingOptions.MEMORY_WITH_STACKTRACES, d.generateStacktraces());
		session.getSessionControl().enableProfiling(Control.ProfilingOptions.PERFORMANCE, d.enablePerformanceProfiling());

		// The live-objects view needs both live watching and memory profiling; its secondary ID is
		// the identifier string, giving one such view per session.
		if (d.watchLiveMemoryData() && d.enableMemoryProfiling())
		{
			LiveObjects liveObjects = (LiveObjects)page.showView("com.adobe.flash.profiler.ui.LiveObjects", //$NON-NLS-1$
																 String.valueOf(info.getIdentifier()),
																 IWorkbenchPage.VIEW_ACTIVATE);
			liveObjects.setMonitor(monitor);
			liveObjects.setSessionControl(session.getSessionControl());
			liveObjects.setSessionInfo(info);
			liveObjects.applyTablePreferences();
			c.setView(liveObjects);
		}
		
		processExtensionRegistry(session);

		if (d.enableMemoryProfiling())
		{
			CustomView customView = new CustomView(session);
			session.addLiveMemoryListener(customView);
			if (customView != null)
			{
				memoryUsagePanel.put(String.valueOf(session.getSessionInfo().getIdentifier()),customView);
				customView.start(session,page);
			}
		}
		
		if (result == Window.OK)
		{
			session.getSessionControl().resume();
			monitor.updateView();
		}
	}

	/**
	 * Instantiates each class contributed to the CustomViews extension point. A class that isn't a
	 * ViewExtension raises a ClassCastException that is caught and logged, so only that element is
	 * skipped. Each instance is added as a memory and/or performance listener, according to the
	 * interfaces it implements, and appended to the session's list in customAction, which is
	 * created on first use.
	 */
	private void processExtensionRegistry(Session session)
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		ViewExtension viewExtension = null;
		
		IConfigurationElement [] elements = registry.getConfigurationElementsFor("com.adobe.flash.profiler.CustomViews"); //$NON-NLS-1$
		
		for (int i = 0; i < elements.length; i++)
		{
			IConfigurationElement member = elements[i];
			
			try
			{
				if (member.getAttribute("class") != null) //$NON-NLS-1$
				{
					Object callback = member.createExecutableExtension("class");  //$NON-NLS-1$
					if (!(callback instanceof ViewExtension))
					{
						String message = new StringBuilder("callback class '").append(callback.getClass().getName()).append("' is not an ViewExtension").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						throw new ClassCastException(message);
					}

					if (callback instanceof LiveMemoryListener)
						session.addLiveMemoryListener((LiveMemoryListener)callback);

					if (callback instanceof LivePerformanceListener)
						session.addLivePerformanceListener((LivePerformanceListener)callback);
					
					viewExtension = (ViewExtension)callback;
						
					if (viewExtension != null)
					{
						ArrayList<ViewExtension> customActionList = customAction.get(String.valueOf(session.getSessionInfo().getIdentifier()));
						
						if (customActionList == null)
							customActionList = new ArrayList<ViewExtension>();
						
						customActionList.add(viewExtension);
						customAction.put(String.valueOf(session.getSessionInfo().getIdentifier()),customActionList);
					}
				}
			}
			catch (Throwable ex)
			{
				GlobalLog.log(null, ex);
			}
		}
	}

	/**
	 * For a connection it switches to the profiling perspective, shows the view and runs the agent
	 * dialog; otherwise it only refreshes the view on the active page. The work is queued on the
	 * display and dropped if the display is already disposed.
	 */
	private void showPerspective(final Map<Info, Controller> activeSessions, final Info info,
								 final boolean connected, final String viewID)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				IWorkbench workBench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workBench.getActiveWorkbenchWindow();

				try
				{
					IWorkbenchPage page = null;

					if (connected)
						page = workBench.showPerspective("com.adobe.flash.profiler.ui.ProfilingPerspective", window); //$NON-NLS-1$
					else if (window != null)
						page = window.getActivePage();

					if (page != null)
					{
						MonitorBase monitor = (MonitorBase)page.showView(viewID);
						monitor.updateView();

						if (connected)
							showAgentDialog(window, page, (Monitor)monitor, activeSessions, info);
					}
				}
				catch (WorkbenchException ex)
				{
					GlobalLog.log(null, ex);
				}
			}
		};

		Display d = PlatformUI.getWorkbench().getDisplay();

		if (!d.isDisposed())
			d.asyncExec(r);
	}

	public boolean isProfilerEnabled()
	{
		// Development builds always enable the profiler, skipping the feature check.
		if (FlexBuilderInstallation.isDevBuild())
			return true;

		return ASNUIBridge.areFlexBuilderProFeaturesEnabled(true);
	}

	/**
	 * Returns CANCEL_STATUS without the professional features. asProject must not be null, since
	 * its settings are read unconditionally. The project and URL are kept for later use through
	 * the getters.
	 */
	public IStatus profile(String url, IActionScriptProject asProject)
	{
		if (!ASNUIBridge.areFlexBuilderProFeaturesEnabled(true))
			return Status.CANCEL_STATUS;

		if (url != null && (url.startsWith("http://") || url.startsWith("https://") //$NON-NLS-1$ //$NON-NLS-2$
							|| url.endsWith(".htm") || url.endsWith(".html"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			ViewFactory.showTabbedBrowserWarning(getPreferenceStore());
		}
		
		lastProject = asProject;
		lastURL = url;
		
		Version airVersion = null;
		if (asProject.getProjectSettings().getFlexSDK() != null)
		{
			airVersion = asProject.getProjectSettings().getFlexSDK().getAirVersion();
		}
		// Falls back to version 2.6 when the SDK gives none.
		if (airVersion == null)
		{
			airVersion = new Version(DEFAULT_AIR_VERSION_2_6);
		}
		try
		{
			// Start failures are logged and reported as an error status; otherwise the method
			// reports OK once the professional features check has passed.
			client.start(30000, airVersion);
		}
		catch (Throwable ex)
		{
			GlobalLog.log(null, ex);
			return new Status(IStatus.ERROR, PLUGIN_ID, ex.getMessage(), ex);
		}

		return Status.OK_STATUS;
	}

	public IActionScriptProject getLastProject()
	{
		return lastProject;
	}
	
	public void setLastProject(IActionScriptProject project)
	{
		lastProject = project;
	}
	
	public String getLastURL()
	{
		return lastURL;
	}
	
	public void setLastURL(String url)
	{
		lastURL = url;
	}
	
	public static Shell getShell()
	{
		return PlatformUI.getWorkbench().getDisplay().getActiveShell();
	}

	/**
	 * Created lazily on first request and disposed in stop.
	 */
	public ImageStore getImageStore()
	{
		if (imageStore == null)
			imageStore = new ImageStore(getWorkbench().getDisplay(), getImageRegistry());

		return imageStore;
	}

	public Color getWhite()
	{
		return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE);
	}

	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
	{
	}

	/**
	 * Only the profiling perspective is handled: on "reset" it records the open live-objects and
	 * memory-graph views, and on "resetComplete" it reopens them.
	 */
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) 
	{
		if (perspective.getId().equals("com.adobe.flash.profiler.ui.ProfilingPerspective"))//$NON-NLS-1$
		{
			try
			{
				if (changeId.equals("reset")) //$NON-NLS-1$
				{
					restoreSession = new ArrayList<String>();
					IViewReference[] parts = page.getViewReferences();
					for (int i=0; i<parts.length; i++)
					{
						if (parts[i].getId().equals("com.adobe.flash.profiler.ui.LiveObjects") || //$NON-NLS-1$
							parts[i].getId().equals("com.adobe.flash.profiler.ext.ui.MemoryUsageGraph"))//$NON-NLS-1$
						{
							// Example: "com.adobe.flash.profiler.ui.LiveObjects:3"; the split on
							// ":" below gives the primary ID and the secondary ID "3".
							restoreSession.add(parts[i].getId() + ":" + parts[i].getSecondaryId());//$NON-NLS-1$
						}
					}
				}
				if (changeId.equals("resetComplete")) //$NON-NLS-1$
				{
					Iterator<String> iterator = restoreSession.iterator();
					while (iterator.hasNext())
					{
						String[] ids = iterator.next().split(":"); //$NON-NLS-1$
						// VIEW_VISIBLE reopens each view without giving it focus.
						page.showView(ids[0], ids[1], IWorkbenchPage.VIEW_VISIBLE);
					}
				}
			}
			catch (PartInitException e)
			{
				GlobalLog.log(null, e);
			}
		}
	}
}
