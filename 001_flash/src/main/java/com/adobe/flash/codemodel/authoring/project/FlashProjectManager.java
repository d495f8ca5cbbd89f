/*
 * Takes project and document requests from the authoring front end and applies them to the
 * AuthoringRegistrar. A project load or classpath change runs on a background RegisterThread and
 * sets fInProjectLoad. While that flag is set, most queued-capable requests are stored in
 * fDeferredEvents and return false. When the thread ends, projectLoadComplete clears the flag and
 * replays the queue in order on the calling thread. Projects whose registration or reload failed
 * are remembered with their classpath info, so the same request is skipped until the classpath
 * info changes.
 */
package com.adobe.flash.codemodel.authoring.project;

import com.adobe.flash.codemodel.authoring.bridge.AuthoringRegistrar;
import com.adobe.flash.codemodel.authoring.bridge.AuthoringWorkspace;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.internal.resourcehandlers.SWCFileHandler;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.project.IRegistrar;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
* Proxy between the Authoring Frontend and Authoring. 
* 
* It is used to register a project as well as documents contained in that
* project with tracking maintained by the AuthoringRegistrar.
* 
**/

public class FlashProjectManager
{
	/**
	 * Runnable and thread of the latest background load; each launch replaces both.
	 */
	private RegisterThread          fRegisterThread;
	private Thread                  fThread;
	/**
	 * Requests received during a background load, replayed first in, first out by
	 * processNextDeferredEvent.
	 */
	private LinkedList<ProjectEvent> fDeferredEvents;
	/**
	 * Keys are normalized with toOSString, so a path given in another separator form still finds
	 * its entry.
	 */
	private Map<String, String> fFlaggedProjects; // projectPath -> classPathInfo
	
	//
	// ProjectEvent Codes
	//
	public final static int PROJECT_LOAD = 0;
	/**
	 * Kind codes stored in ProjectEvent.fKind and dispatched on in processNextDeferredEvent.
	 */
	public final static int PROJECT_UNLOAD = 1;
	public final static int PROJECT_DELETE = 2;
	public final static int PROJECT_CHANGED = 3;
	public final static int PROJECT_OPEN_FILE = 4;
	public final static int OPEN_FILE = 5;
	public final static int CLOSE_FILE = 6;
	public final static int DOCUMENT_CHANGED = 7;

	//
	// Notifications
	//
	private final static String fProjectLoadingWarning = new String("*_1");
	private final static String fProjectFlaggedWarning = new String("*_2");
	
	//
	// Internal Data
	//
	private volatile boolean fInProjectLoad;
	/**
	 * Shared instance returned by getManager; RegisterThread reaches the manager through
	 * getManager, not through its enclosing instance.
	 */
	private static FlashProjectManager fMgr = null;

	/**
	 * Creates an instance on first call if none has been constructed yet.
	 */
	static public FlashProjectManager getManager()
	{
		if (fMgr == null)
		{
			fMgr = new FlashProjectManager();
		}
		
		return fMgr;
	}

	/**
	 * Each construction replaces the shared instance, so the most recently built manager is the
	 * one getManager returns.
	 */
	public FlashProjectManager()
	{
		fFlaggedProjects = new HashMap<String, String>();
		fMgr = this;
		fDeferredEvents = new LinkedList<ProjectEvent>();
	}

	// --------------------------------------------
	// Get Registrar
	// --------------------------------------------
	private IRegistrar getRegistrar()
	{
		return CMFactoryInternal.getRegistrar();
	}

	private AuthoringRegistrar getAuthoringRegistrar()
	{
		return (AuthoringRegistrar) CMFactoryInternal.getRegistrar();
	}

	public void initWorkspaceLocation(String location)
	{
		IPath locationPath = new Path(location);

		AuthoringWorkspace workspace = (AuthoringWorkspace) CMFactoryInternal.getWorkspace();

		if (workspace != null)
		{
			workspace.setSWCCacheLocation(locationPath);
		}

		SWCFileHandler.getHandler().setSWCCacheLocation(locationPath);
	}

	public void setFileCap(int cap)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			registrar.setFileCap(cap);
		}
	}

	public boolean isProjectRegistered(String projectPath)
	{
		return getRegistrar().isProjectRegistered(toPath(projectPath));
	}

	// --------------------------------------------
	// Project Operations
	// --------------------------------------------
	/**
	 * @param projectPath
	 * @param classPathInfo
	 * @param forceLoad
	 * @return boolean: true if load operation has started (possibly asynchronously)
	 */
	public synchronized boolean loadProject(String projectPath, String classPathInfo, boolean forceLoad)
	{
		LoadProjectEvent evt = new LoadProjectEvent(projectPath, classPathInfo);

		// A forced load skips both the queue and the background thread and runs on the caller's
		// thread, even while another load is in progress.
		if (forceLoad)
		{
			return loadProject(evt);
		}
		
		// During a background load the request is queued and false tells the caller nothing has
		// started yet.
		if (fInProjectLoad)
		{
			fDeferredEvents.addLast(evt);
			return false;
		}

		// Sets fInProjectLoad before the thread starts, so requests arriving from here on are
		// queued.
		launchRegisterThread(evt);
		
		return true;
	}
	
	/**
	 * @param evt
	 * @return boolean: true if project loaded successfully
	 */
	public boolean loadProject(LoadProjectEvent evt)
	{
		boolean success = false;
		
		// A project that failed before with the same classpath info is not retried; isFlagged
		// drops the flag if the info differs.
		if (isFlagged(evt.fProjectPath, evt.fClassPathInfo))
		{
			return success;
		}

		FlashProjectSpecification projectSpec = new FlashProjectSpecification(evt.fProjectPath, evt.fClassPathInfo);
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			IPath project = projectSpec.getPath();

			// Registering happens only once per project path; an already registered project
			// returns false here.
			if (!registrar.isProjectRegistered(project))
			{
				success = registrar.registerProject(project, projectSpec, null);
				
				if (!success)
				{
					// Flagging on failure stops repeated attempts with the same classpath info.
					flagProject(projectSpec);
				}
			}
		}
		
		return success;
	}

	public synchronized boolean unloadProject(String projectPath)
	{
		boolean unregistered = false;
		UnloadProjectEvent evt = new UnloadProjectEvent(projectPath);

		// Queued unloads return false; the result of the later replay is not reported back.
		if (fInProjectLoad)
		{
			fDeferredEvents.addLast(evt);
			
			return unregistered;
		}

		return unloadProject(evt);
	}

	public boolean unloadProject(UnloadProjectEvent evt)
	{
		// The specification is built without classpath info, only to supply the path and spec that
		// closeProject receives.
		FlashProjectSpecification projectSpec = new FlashProjectSpecification(evt.fProjectPath);

		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			IPath project = projectSpec.getPath();

			if (registrar.isProjectRegistered(project))
			{
				registrar.closeProject(project, projectSpec, null);
				return true;
			}
		}
		
		return false;
	}

	public synchronized boolean deleteProject(String projectPath)
	{
		boolean unregistered = false;
		DeleteProjectEvent evt = new DeleteProjectEvent(projectPath);

		if (fInProjectLoad)
		{
			fDeferredEvents.addLast(evt);
			
			return unregistered;
		}

		return deleteProject(evt);
	}

	public boolean deleteProject(DeleteProjectEvent evt)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			// Unlike unloadProject, deletion unregisters the project without building a project
			// specification.
			IPath project = toPath(evt.fProjectPath);

			if (registrar.isProjectRegistered(project))
			{
				registrar.unregisterProject(project);
				return true;
			}
		}
		
		return false;
	}

	public synchronized boolean projectChanged(String projectPath, String classPathInfo)
	{
		ProjectChangedEvent evt = new ProjectChangedEvent(projectPath, classPathInfo);

		// addDeferredEvent always returns false, so callers see false for a queued change.
		if (fInProjectLoad)
		{
			return addDeferredEvent(evt);
		}
		
		launchRegisterThread(evt);
		
		return true;
	}
	
	public boolean projectChanged(ProjectChangedEvent evt)
	{
		boolean success = false;
		
		if (isFlagged(evt.fProjectPath, evt.fClassPathInfo))
		{
			return success;
		}
		
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			IPath project = toPath(evt.fProjectPath);

			// Only a project already registered can be reloaded; otherwise nothing is flagged and
			// false is returned.
			if (registrar.isProjectRegistered(project))
			{
				success = registrar.reloadProject(project, evt.fClassPathInfo);
				
				if (!success)
				{
					flagProject(evt.fProjectPath, evt.fClassPathInfo);
				}
			}
		}
		
		return success;
	}

	// --------------------------------------------
	// Document Operations
	// --------------------------------------------
	public synchronized boolean openFileInProject(String projectPath, String filePath, boolean isFrameScript)
	{
		OpenFileEvent evt = new OpenFileEvent(projectPath, filePath, isFrameScript);

		// File requests share the same queue, so opening a file never races a project load running
		// on the RegisterThread.
		if (fInProjectLoad)
		{
			return addDeferredEvent(evt);
		}

		return openFileInProject(evt);
	}
	
	public boolean openFileInProject(OpenFileEvent evt)
	{
		boolean registered = false;
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			IPath project = toPath(evt.fProjectPath);
			IPath file = toPath(evt.fFilePath);
			// The spec keeps the project path only for frame scripts, which documentChanged and
			// getProject later rely on.
			IDocumentSpecification spec = new FlashDocumentSpecification(file, project, evt.fIsFrameScript);
			registered = registrar.registerFile(project, spec, file, null);
		}
		
		return registered;
	}

	public synchronized boolean openFile(String filePath)
	{
		OpenFileEvent evt = new OpenFileEvent(filePath);

		if (fInProjectLoad)
		{
   			return addDeferredEvent(evt);
		}

		return openFile(evt);
	}	

	public boolean openFile(OpenFileEvent evt)
	{
		boolean registered = false;
		IRegistrar registrar = getRegistrar();

		if (registrar != null)
		{
			IPath file = toPath(evt.fFilePath);
			IDocumentSpecification spec = new FlashDocumentSpecification(file);
			// Files opened without a project go through the general IRegistrar registerFile
			// overload that takes no project path.
			registered = registrar.registerFile(spec, file, null);
		}
		
		return registered;
	}

	public synchronized boolean closeFile(String filePath)
	{
		CloseFileEvent evt = new CloseFileEvent(filePath);
		
		if (fInProjectLoad)
		{
   			return addDeferredEvent(evt);
		}

		return closeFile(evt);
	}
	
	public boolean closeFile(CloseFileEvent evt)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			IPath filePath = toPath(evt.fFilePath);
			return registrar.closeFile(filePath);
		}

		return false;
	}

	/**
	 * File-system notifications are neither synchronized nor queued; they go straight to the
	 * registrar even during a background load.
	 */
	public boolean fileChanged(String filePath)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();
		if (registrar != null)
		{
			return registrar.fileChanged(filePath);
		}
		
		return false;
	}

	public boolean fileChanged(Vector<File> files)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();
		if (registrar != null)
		{
			return registrar.fileChanged(files);
		}
		
		return false;
	}

	public boolean fileRemoved(String filePath)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();
		if (registrar != null)
		{
			return registrar.fileRemoved(filePath);
		}
		
		return false;
	}

	public synchronized boolean documentChanged(String filePath, String buffer)
	{
		DocumentChangedEvent evt = new DocumentChangedEvent(filePath, buffer);
		
		if (fInProjectLoad)
		{
   			return addDeferredEvent(evt);
		}

		return documentChanged(evt);
	}
	
	public boolean documentChanged(DocumentChangedEvent evt)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			// The cast assumes every registered document spec is a FlashDocumentSpecification, as
			// created by openFile and openFileInProject.
			FlashDocumentSpecification spec = (FlashDocumentSpecification) registrar.getDocumentSpecification(toPath(evt.fFilePath));
			if (spec == null)
			{
				return false;
			}
			
			// The new text is stored in the spec before the registrar is told, so the registrar
			// reads the updated buffer.
			spec.set(evt.fBuffer);

			// Frame scripts are reported with their stored project path; other documents through
			// the spec alone.
			if (spec.isFrameScript())
			{
				return registrar.documentChanged(spec.getProjectPath(), spec);
			}
			else
			{
				return registrar.documentChanged(spec);
			}
		}

		return false;
	}

	public boolean isFrameScript(String filePath)
	{
		boolean result = false;
		
		AuthoringRegistrar registrar = getAuthoringRegistrar();
		if (registrar != null)
		{
			FlashDocumentSpecification spec = (FlashDocumentSpecification) registrar.getDocumentSpecification(toPath(filePath));
			if (spec == null)
			{
				return result;
			}

			result = spec.isFrameScript();
		}
		
		return result;
	}
	
	public IProject getProject(IPath filePath)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();
		if (registrar != null)
		{
			FlashDocumentSpecification spec = (FlashDocumentSpecification) registrar.getDocumentSpecification(filePath);
			// A frame script belongs to the project recorded in its spec; any other file, or an
			// unknown one, is resolved from its own path.
			if (spec != null && spec.isFrameScript())
			{
				return CMFactoryInternal.getManager().getProjectFor(spec.getProjectPath());
			}
		}

		return CMFactoryInternal.getManager().getCMProjectForFile(filePath);
	}
	
	public IASNode getBaseFileNode(String filePath)
	{
		AuthoringRegistrar registrar = getAuthoringRegistrar();

		if (registrar != null)
		{
			return registrar.getBaseFileNode(toPath(filePath));
		}

		return null;
	}

	public IPath toPath(String inStr)
	{
		return new Path(inStr);
	}
	
	public void flagProject(FlashProjectSpecification projectSpec)
	{
		IPath projectPath = projectSpec.getPath();
		// A spec without a path is not flagged.
		if (projectPath != null)
		{
			flagProject(projectPath.toOSString(), projectSpec.getClassPathInfo());
		}
	}
	
	public void flagProject(String projectPath, String classPathInfo)
	{
		// Normalizing here matches the form used by isFlagged and isFileInFlaggedProject.
		projectPath = toPath(projectPath).toOSString();
		// The first classpath info flagged for a path is kept; later flags for the same path are
		// ignored until isFlagged removes the entry.
		if (!fFlaggedProjects.containsKey(projectPath))
		{
			fFlaggedProjects.put(projectPath, classPathInfo);
		}
	}
	
	public boolean isFileInFlaggedProject(String filePath)
	{
		boolean found = false;
		IPath projectPath = null;

		AuthoringRegistrar registrar = getAuthoringRegistrar();
		if (registrar != null)
		{
			projectPath = registrar.getProjectPathForFile(toPath(filePath));

			if (projectPath != null)
			{
				// The registrar's project path is normalized the same way as the map keys before
				// lookup.
				String lookupPath = projectPath.toOSString();
				found = fFlaggedProjects.containsKey(lookupPath);
			}
		}
		
		return found;
	}
	
	public boolean isFlagged(String projectPath, String classPathInfo)
	{
		projectPath = toPath(projectPath).toOSString();
		if (fFlaggedProjects.containsKey(projectPath))
		{
			String flaggedInfo = fFlaggedProjects.get(projectPath);
			// Case-insensitive match: a project flagged with classpath info "A;B" is still skipped
			// for "a;b", but "A;C" clears the flag and allows a retry.
			if (flaggedInfo.equalsIgnoreCase(classPathInfo))
			{
				return true;
			}
			
			fFlaggedProjects.remove(projectPath);
		}
		
		return false;
	}
	
	public String notifyProjectFlagged()
	{
		return fProjectFlaggedWarning;
	}
	
	public String notifyProjectLoading()
	{
		return fProjectLoadingWarning;
	}
	
	public boolean projectLoading()
	{
		return fInProjectLoad;
	}

	/**
	 * Called from the RegisterThread when it finishes; clearing the flag first lets
	 * processNextDeferredEvent drain the queue.
	 */
	public synchronized void projectLoadComplete()
	{
		fInProjectLoad = false;
		processNextDeferredEvent();
	}

	private class RegisterThread implements Runnable
	{
		private ProjectEvent fEvent;

		public RegisterThread(ProjectEvent evt)
		{
			fEvent = evt;
		}

		public void run()
		{
			// eventLoop returns true in every case, so projectLoadComplete runs after each
			// background job.
			boolean success = eventLoop();

			if (success)
			{
				FlashProjectManager.getManager().projectLoadComplete();
			}
		}
		
		private boolean eventLoop()
		{
			// Only load and classpath-change events are launched on this thread; any other kind
			// does nothing here.
			if (fEvent.fKind == PROJECT_LOAD)
			{
				LoadProjectEvent evt = (LoadProjectEvent) fEvent;
				FlashProjectManager.getManager().loadProject(evt);
			}
			else if (fEvent.fKind == PROJECT_CHANGED)
			{
				ProjectChangedEvent evt = (ProjectChangedEvent) fEvent;
				FlashProjectManager.getManager().projectChanged(evt);
			}
			return true;
		}
	}
	
	/**
	 * Returns false to mean the request was queued, not performed.
	 */
	protected boolean addDeferredEvent(ProjectEvent evt)
	{
		fDeferredEvents.addLast(evt);
		
		return false;
	}
	
	protected void processNextDeferredEvent()
	{
		// Deferred loads and changes run synchronously here and never set fInProjectLoad, so one
		// call empties the whole queue.
		while (fDeferredEvents.size() > 0 && !fInProjectLoad)
		{
			// Removing from the head keeps the order in which requests arrived.
			ProjectEvent nextEvt = fDeferredEvents.remove(0);
			switch (nextEvt.fKind)
			{
				case FlashProjectManager.PROJECT_LOAD:
				{
					loadProject((LoadProjectEvent) nextEvt);
					break;
				}
				case FlashProjectManager.PROJECT_UNLOAD:
				{
					unloadProject((UnloadProjectEvent) nextEvt);
					break;
				}
				case FlashProjectManager.PROJECT_CHANGED:
				{
					projectChanged((ProjectChangedEvent) nextEvt);
					break;
				}
				case FlashProjectManager.PROJECT_OPEN_FILE:
				{
					openFileInProject((OpenFileEvent) nextEvt);
					break;
				}
				case FlashProjectManager.OPEN_FILE:
				{
					openFile((OpenFileEvent) nextEvt);
					break;
				}
				case FlashProjectManager.CLOSE_FILE:
				{
					closeFile((CloseFileEvent) nextEvt);
					break;
				}
				case FlashProjectManager.DOCUMENT_CHANGED:
				{
					documentChanged((DocumentChangedEvent) nextEvt);
					break;
				}

				case FlashProjectManager.PROJECT_DELETE:
				{
					deleteProject((DeleteProjectEvent) nextEvt);
					break;
				}
			}
		}
	}
	
	protected void launchRegisterThread(ProjectEvent evt)
	{
		// Each call starts a new thread; the previous fThread and fRegisterThread references are
		// simply overwritten.
		fInProjectLoad = true;
		fRegisterThread = new RegisterThread(evt);
		
		fThread = new Thread(fRegisterThread, "RegisterThread");
		fThread.start();
	}
	
	/**
	 * Base of the queued request types; each subclass fills only the fields its kind needs.
	 */
	private class ProjectEvent
	{
		public String fProjectPath;
		public String fFilePath;
		public String fBuffer;
		
		/**
		 * Stays -1 unless a subclass constructor sets a kind; such an event matches no case when
		 * replayed.
		 */
		public int fKind = -1;
		
		public ProjectEvent(String projectPath)
		{
			fProjectPath = projectPath;
		}
	}
	
	private class LoadProjectEvent extends ProjectEvent
	{
		public String fClassPathInfo;

		public LoadProjectEvent(String projectPath, String classPathInfo)
		{
			super(projectPath);

			fClassPathInfo = classPathInfo;
			
			fKind = PROJECT_LOAD;
		}
	}

	private class UnloadProjectEvent extends ProjectEvent
	{
		public UnloadProjectEvent(String projectPath)
		{
			super(projectPath);
			
			fKind = PROJECT_UNLOAD;
		}
	}

	private class DeleteProjectEvent extends ProjectEvent
	{
		public DeleteProjectEvent(String projectPath)
		{
			super(projectPath);
			
			fKind = PROJECT_DELETE;
		}
	}

	private class ProjectChangedEvent extends ProjectEvent
	{
		public String fClassPathInfo;
		
		public ProjectChangedEvent(String projectPath, String classPathInfo)
		{
			super(projectPath);
			
			fClassPathInfo = classPathInfo;
			
			fKind = PROJECT_CHANGED;
		}
	}

	private class OpenFileEvent extends ProjectEvent
	{
		public boolean fIsFrameScript;

		public OpenFileEvent(String filePath)
		{
			// File-only events carry a null project path.
			super(null);
			fFilePath = filePath;
			fIsFrameScript = false;
			
			fKind = OPEN_FILE;
		}
		
		public OpenFileEvent(String projectPath, String filePath, boolean isFrameScript)
		{
			super(projectPath);

			fFilePath = filePath;
			fIsFrameScript = isFrameScript;
			fKind = PROJECT_OPEN_FILE;
		}
	}

	private class CloseFileEvent extends ProjectEvent
	{
		public CloseFileEvent(String filePath)
		{
			super(null);
			fFilePath = filePath;
			
			fKind = CLOSE_FILE;
		}
	}

	private class DocumentChangedEvent extends ProjectEvent
	{
		public String fBuffer;
		
		public DocumentChangedEvent(String filePath, String buffer)
		{
			super(null);

			fFilePath = filePath;
			fBuffer = buffer;
			
			fKind = DOCUMENT_CHANGED;
		}
	}

}
