/*
 * Connects an authoring host to the shared code model reached through CMFactoryInternal. Projects
 * are registered, loaded, reloaded, closed and deleted through the project manager, and open
 * documents and disk changes are passed on to it. Loading walks each class path and source path
 * recursively and sorts parseable files into SWC libraries and sources. It then preloads the
 * libraries, parses the sources with include handling deferred, and finally adds search-indexable
 * files to the index. The FlashClassPathWatcher receives the directories walked during loading.
 * setFileCap must be called before loading, because the gathered file count is checked against
 * that cap.
 */
package com.adobe.flash.codemodel.authoring.bridge;

import com.adobe.flash.codemodel.authoring.project.FlashClassPathWatcher;
import com.adobe.flash.codemodel.authoring.project.FlashProjectSpecification;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.internal.project.BaseProjectSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.FileDocumentSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.FileSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectManager;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectSource;
import com.adobe.flexbuilder.codemodel.internal.project.SWCFileSpecification;
import com.adobe.flexbuilder.codemodel.internal.resourcehandlers.ResourceHandlerManager;
import com.adobe.flexbuilder.codemodel.internal.search.SearchIndexManager;
import com.adobe.flexbuilder.codemodel.internal.tree.BaseProjectRootNode;
import com.adobe.flexbuilder.codemodel.internal.tree.ProjectRootNode;
import com.adobe.flexbuilder.codemodel.internal.tree.ProjectUnitNode;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecificationListener;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.project.IProjectLoadListener;
import com.adobe.flexbuilder.codemodel.project.IProjectManager;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;
import com.adobe.flexbuilder.codemodel.project.IRegistrar;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IProjectRootNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.IPath;

public class AuthoringRegistrar implements IRegistrar
{
	/**
	 * Receives the directories found while gathering files on load, and is told to drop a project
	 * on close or unregister.
	 */
	private FlashClassPathWatcher fClassPathWatcher = new FlashClassPathWatcher();
	/**
	 * Added to the code change proxy in the constructor and removed again in shutdown.
	 */
	private IDocumentSpecificationListener fDocumentListener = new DocumentListener();
	/**
	 * Upper bound on gathered parseable files. It stays 0 until setFileCap is called, and
	 * gatherFiles throws once FileList.resources() goes above it.
	 */
	private int TOO_MANY_DAMN_FILES;
	
	// collects files, keeping swc files apart from source files
	private class FileList extends HashSet<IFileSpecification>
	{	
		private static final long serialVersionUID = -3887473442652312103L;
		
		/**
		 * Holds the non-SWC files; the inherited set holds only SWC files, so size() counts
		 * libraries alone.
		 */
		private HashSet<IFileSpecification> fSource = new HashSet<IFileSpecification>(10);
		
		/**
		 * Routes by path suffix: a path ending in "swc" goes to the inherited set and anything
		 * else goes to fSource. Returns false for a file already in its set.
		 */
		public boolean add(IFileSpecification fileSpec)
		{
			if (fileSpec.getPath().endsWith("swc"))	return super.add(fileSpec);
			
			return fSource.add(fileSpec);
		}

		public IFileSpecification[] getSourceFiles() { return fSource.toArray(new IFileSpecification[0]); }
		public IFileSpecification[] getSWCFiles() { return toArray(new IFileSpecification[0]); }
		
		/**
		 * Total gathered; used both for the file cap and as the denominator of load progress.
		 */
		public int resources() {return fSource.size() + size();}
	}

	
	/**
	 * Task that adds one project source as a unit of the given root and then signals a shared
	 * latch.
	 */
	private class SourceLoader implements Runnable
	{
		private BaseProjectRootNode fProjectRoot;
		private ProjectSource fSource;
		private CountDownLatch fLatch;

		public SourceLoader(ProjectSource source, BaseProjectRootNode node, CountDownLatch latch)
		{
			fProjectRoot = node;
			fSource = source;
			fLatch = latch;
		}
		

		/**
		 * Counting down in finally releases whoever awaits the latch even if getOrAddUnit throws.
		 * Because the fields are cleared, a second run only counts down again.
		 */
		public void run()
		{
			try
			{
				if (fSource != null)
				{
					fProjectRoot.getOrAddUnit(fSource);
					fSource = null;
					fProjectRoot = null;
				}
			}
			finally
			{
				fLatch.countDown();
			}
		}
	}
	
	/**
	 * Passes only the about-to-change notification to the project manager, holding the code model
	 * lock like registerFile and unregisterFile do. The after-change callback does nothing.
	 */
	private class DocumentListener implements IDocumentSpecificationListener
	{
		public void documentAboutToChange(IDocumentSpecification document) 
		{
			synchronized (CMFactoryInternal.getLockObject())
			{
				ProjectManager manager = CMFactoryInternal.getManager();
				manager.documentChanged(document);
			}
		}

		public void documentChanged(IDocumentSpecification event) { }
	}

	public AuthoringRegistrar() { CMFactoryInternal.getCodeChangeProxy().addListener(fDocumentListener); }
	
	/**
	 * Stops directory watching and detaches the document listener that the constructor added.
	 */
	public void shutdown()
	{
		fClassPathWatcher.shutdown();
		CMFactoryInternal.getCodeChangeProxy().removeListener(fDocumentListener);
	}
	
	public void setFileCap(int cap) { TOO_MANY_DAMN_FILES = cap; }
	
	/**
	 * Returns false without loading if the path already maps to a project. Also returns false when
	 * loading stops at the file cap; no removal from the manager is made in that case.
	 */
	public boolean registerProject(IPath projectPath, BaseProjectSpecification projectSpec, IProjectLoadListener progressListener)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		
		// if the project is already registered, do nothing
		if (manager.getProjectFor(projectPath) != null)
			return false;
		
		// The project must be added before getProject can resolve it from the path.
		manager.projectAdded(projectSpec);

		Project codeModelProject = getProject(projectPath);
		boolean success = loadProject(codeModelProject, progressListener);

		return success;
	}
	
	/**
	 * Turns the cap signal into a boolean: TooManyListenersException from gatherFiles gives false
	 * and a completed load gives true. Any other exception propagates.
	 */
	private boolean loadProject(Project codeModelProject, IProjectLoadListener progressListener)
	{
		boolean success = false;
		
		try
		{
			loadProjectCore(codeModelProject, progressListener);
			success = true;
		}
		catch (TooManyListenersException e) { }    // we use TooManyListenersException to indicate too many damn files.

		return success;
	}
		
	/**
	 * Builds a FlashProjectSpecification from the path and discards the boolean result.
	 */
	public void registerProject(IPath projectPath, IProjectLoadListener progressListener)
	{
		// create a FlashProjectSpecification for the project path
		FlashProjectSpecification projectSpec = new FlashProjectSpecification(projectPath);
		registerProject(projectPath, projectSpec, progressListener);

	}
	
	/**
	 * Stops the watcher before telling the manager the project is closed; the progress listener is
	 * not used.
	 */
	public void closeProject(IPath projectPath, BaseProjectSpecification projectSpec, IProjectLoadListener progressListener)
	{
		Project codeModelProject = getProject(projectPath);
		fClassPathWatcher.closeProject(codeModelProject);

		CMFactoryInternal.getManager().projectClosed(projectSpec);
	}
	
	/**
	 * Reloads a project with new class path information. projectPath must already be registered,
	 * and its specification must be a FlashProjectSpecification for the cast below.
	 */
	public boolean reloadProject(IPath projectPath, String classPathInfo)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		IProject project = manager.getProjectFor(projectPath);
		IProjectRootNode projectRoot = project.getTreeBaseNode();

		// let's be proactive and clear out the old cached stuff
		if (projectRoot instanceof ProjectRootNode)
		{
			// Clears the local file nodes before the reload repopulates the project.
			ProjectUnitNode unitNode = ((ProjectRootNode)projectRoot).getLocalFiles();
			unitNode.removeAllChildren();
		}

		// tell the project to clear any caches it may be depending on
		FlashProjectSpecification projectSpec = (FlashProjectSpecification)project.getSpecification();
		if (projectSpec != null)
		{
			projectSpec.clearProjectCache();
			projectSpec.reloadClassPathInfo(classPathInfo);
		}
		
		// A reload reports no progress.
		IProjectLoadListener progressListener = null;
		boolean success = loadProject((Project)project, progressListener);

		// Listeners are told the project description changed whether or not the reload stopped at
		// the file cap.
		CMFactoryInternal.getCodeChangeProxy().projectDescriptionChanged();
		
		return success;
	}


	/**
	 * A null project is ignored. The finally block clears the loading flag, ends the block
	 * operation and calls afterProjectLoad even when the cap exception escapes partway through.
	 */
	void loadProjectCore(Project codeModelProject, IProjectLoadListener progressListener) throws TooManyListenersException
	{
		ProjectManager projectManager = CMFactoryInternal.getManager();

		if (codeModelProject != null)
		{
			projectManager.beforeBlockOperation();
			
			try 
			{
				codeModelProject.reset();
				
				codeModelProject.setIsLoading(true);				
				
				// Phase 0 opens and closes with no work in between.
				if (progressListener != null)
					progressListener.phaseStart(0);
				
				// mark that we are done with the phase
				if (progressListener != null)
					progressListener.phaseEnd(0);

				// gather the files that need to be parsed in a collection
				if (progressListener != null)
					progressListener.phaseStart(1);

				IProjectSpecification specification = codeModelProject.getSpecification();
				specification.getClassPaths();		// merely ensure that class path avail before loading
				FileList files = new FileList();
				
				List<IFileSpecification> indexableFiles = new ArrayList<IFileSpecification>();

				List<String> monitorList = new ArrayList<String>();
				
				gatherAllFiles(codeModelProject, files, indexableFiles, monitorList);
				// Gathering must finish first, because gatherFiles fills monitorList with each
				// directory it walks.
				fClassPathWatcher.loadProject(codeModelProject, monitorList);
				
				int currentResourceCount = 0;
				int totalResourceCount = files.resources();
				
				if (progressListener != null)
					progressListener.phaseEnd(1);

				// SWC libraries are preloaded before any source file is parsed. The empty array
				// means no source files take this route, and the returned count is advanced by the
				// number of SWCs.
				currentResourceCount = preloadASLibrariesAndSource(files.getSWCFiles(), new IFileSpecification[0], projectManager, codeModelProject.getSpecification(), currentResourceCount);
			
				if (progressListener != null)
					progressListener.phaseStart(2);
	
				// The count enters at the SWC total. Example: with 4 SWCs and 6 sources the total
				// is 10, so the six sources report progress 40, 50 and so on up to 90.
				currentResourceCount = preloadFiles(files.getSourceFiles(), projectManager, currentResourceCount, totalResourceCount, progressListener);

				// add indexable file for search tree
				int size = indexableFiles.size();
				// Files are added to the search index only after all sources are parsed.
				for (int i = 0; i < size; i++) 
					projectManager.indexableFileAdded(indexableFiles.get(i));

				if (progressListener != null)
					progressListener.phaseEnd(2);
			}
			finally
			{
				codeModelProject.setIsLoading(false);
				projectManager.afterBlockOperation();
				projectManager.afterProjectLoad();
			}
		}
	}

	/**
	 * Depth-first walk: a container the resource handler can inspect is expanded, each child is
	 * walked, and the container is then given to the watcher; any other file is kept only if it is
	 * parseable. Indexability is checked for every node, containers included. The cap is checked
	 * after each node, so with a cap of 500 the walk throws right after the 501st file is added,
	 * leaving the lists partly filled.
	 */
	private void gatherFiles(IFileSpecification rootFileSpec, FileList allFiles,
			List<IFileSpecification> indexableFiles, List<String> monitorList) throws TooManyListenersException
	{
		ResourceHandlerManager manager = CMFactoryInternal.getResourceHandlerManager();

		if (manager.canInspectContainer(rootFileSpec))
		{
			List<IFileSpecification> containedFiles = manager.inspectContainer(rootFileSpec);
			Iterator<IFileSpecification> iter = containedFiles.iterator();
			
			while (iter.hasNext())
			{
				IFileSpecification containedFileSpec = iter.next();
				
				gatherFiles(containedFileSpec, allFiles, indexableFiles, monitorList);
			}

			// Called after the children are walked, so nested directories enter monitorList before
			// their parent does.
			fClassPathWatcher.addDirectoryWatcher(rootFileSpec, monitorList);
		}
		else if (manager.canParseFile(rootFileSpec))
			allFiles.add(rootFileSpec);
		
		if (SearchIndexManager.getManager().canIndexFile(rootFileSpec))
			indexableFiles.add(rootFileSpec);
		
		if (allFiles.resources() > TOO_MANY_DAMN_FILES)		// too many!
			throw new TooManyListenersException();
	}
	
	/**
	 * Walks class paths first, skipping null entries; source paths are walked only when the
	 * specification is a FlashProjectSpecification.
	 */
	private void gatherAllFiles(Project codeModelProject, FileList files,
			List<IFileSpecification> indexableFiles, List<String> monitorList) throws TooManyListenersException
	{
		IPath[] classPaths = codeModelProject.getSpecification().getClassPaths();
		
		for (int i=0; i<classPaths.length; i++)
		{
			IPath path = classPaths[i];
			
			if (path != null)
			{
				IFileSpecification fooSpec = new FileSpecification(path.toOSString());
				gatherFiles(fooSpec, files, indexableFiles, monitorList);
			}
		}
		
		if (codeModelProject.getSpecification() instanceof FlashProjectSpecification)
		{
			FlashProjectSpecification projectSpec = (FlashProjectSpecification)codeModelProject.getSpecification();
			IPath[] paths = projectSpec.getSourcePaths();
	
			for (int i=0; i<paths.length; i++)
			{
				IFileSpecification fooSpec = new FileSpecification(paths[i].toOSString());
				gatherFiles(fooSpec, files, indexableFiles, monitorList);
			}
		}
	}
		
	
	/**
	 * Parses each source file through projectManager.fileChanged while includes are deferred, then
	 * processes the includes once. The count rises for every file, parseable or not, so it stays
	 * in step with totalResourceCount. Progress is reported before the increment.
	 */
	private int preloadFiles(IFileSpecification[] filePaths, ProjectManager projectManager, int currentResourceCount, 
			int totalResourceCount, IProjectLoadListener progressListener) 
	{

		// defer applying imports until we're done parsing the project
		projectManager.deferIncluders();

		for (int i = 0; i < filePaths.length; i++)
		{				
			IFileSpecification fileSpec = filePaths[i];

			if (canParseFile(fileSpec))
			{
				projectManager.fileChanged(fileSpec);	
				
				if (progressListener != null)
				{	
					progressListener.loading(fileSpec.getPath());
					// Float division keeps the fraction; for example 3 of 10 gives 30 rather than
					// 0.
					progressListener.progress((int)((float)currentResourceCount / totalResourceCount * 100.0));
				}
			}
			
			currentResourceCount++;
		}

		projectManager.processDeferredIncluders();

		return currentResourceCount;
	}
	
	/**
	 * Files that have a resource bundle are replaced in the caller's array with
	 * SWCFileSpecification objects carrying the bundle path. All files are then preloaded together
	 * while includes are deferred.
	 */
	private int preloadASLibrariesAndSource(IFileSpecification[] swcFiles, IFileSpecification[] asFiles,
			ProjectManager projectManager, IProjectSpecification projectSpecification, int currentCount)
	{
		if (projectSpecification instanceof FlashProjectSpecification)
		{
			for (int i=0; i<swcFiles.length; i++)
			{
				IPath bundleForSWC = ((FlashProjectSpecification)projectSpecification).getResourceBundleForSWC(swcFiles[i]);
				
				if (bundleForSWC != null)
				{
					swcFiles[i] = new SWCFileSpecification(swcFiles[i].getPath());
					((SWCFileSpecification)swcFiles[i]).setResourceBundlePath(bundleForSWC.toOSString());
				}
			}
		}

		ArrayList<IFileSpecification> specs = new ArrayList<IFileSpecification>(swcFiles.length + asFiles.length);
		specs.addAll(Arrays.asList(swcFiles));
		specs.addAll(Arrays.asList(asFiles));

		projectManager.deferIncluders();

		projectManager.preloadASLibrariesAndSource(specs.toArray(new IFileSpecification[0]));

		projectManager.processDeferredIncluders();
				
		// Only SWCs advance the count; asFiles do not.
		return currentCount + swcFiles.length;
	}


	private boolean canParseFile(IFileSpecification fileSpec)
	{
		return CMFactoryInternal.getResourceHandlerManager().canParseFile(fileSpec);
	}

	/**
	 * Resolves through getCMProjectFor, which gives the concrete Project type that the load
	 * methods use.
	 */
	Project getProject(IPath location)
	{
		ProjectManager manager = CMFactoryInternal.getManager();							
		return manager.getCMProjectFor(location);
	}

	/**
	 * Works like closeProject, except that the manager is told the project was deleted.
	 */
	public void unregisterProject(IPath projectPath)
	{
		Project codeModelProject = getProject(projectPath);
		fClassPathWatcher.closeProject(codeModelProject);

		CMFactoryInternal.getManager().projectDeleted(codeModelProject);
	}

	/**
	 * Resolves the project from projectPath under the code model lock; the progress listener is
	 * not used.
	 */
	public boolean registerFile(IPath projectPath, IDocumentSpecification doc, IPath filePath, IProjectLoadListener progressListener) 
	{
		boolean registered = false;

		synchronized (CMFactoryInternal.getLockObject())
		{
			ProjectManager manager = CMFactoryInternal.getManager();
			if (manager != null)
			{
				Project project = (Project) manager.getProjectFor(projectPath);
				registered = registerFileCore(manager, project, doc, filePath);
			}
		}

		return registered;
	}
	
	
	/**
	 * Same as the other overload, but finds the project from the file's own path.
	 */
	public boolean registerFile(IDocumentSpecification doc, IPath filePath, IProjectLoadListener progressListener) 
	{
		boolean registered = false;

		synchronized (CMFactoryInternal.getLockObject())
		{
			ProjectManager manager = CMFactoryInternal.getManager();
			if (manager != null)
			{
				Project project = (Project) manager.getProjectForFile(filePath);
				registered = registerFileCore(manager, project, doc, filePath);
			}
		}

		return registered;
	}

	
	/**
	 * Returns false when no project was resolved. Otherwise the project is told the file at the
	 * document's path changed, and the manager records the document as open for filePath.
	 */
	protected boolean registerFileCore(ProjectManager manager, Project project, IDocumentSpecification doc, IPath filePath)
	{
		boolean registered = false;

		if (project != null) 
		{
			// load and parse the file

			project.documentChanged(new FileSpecification(doc.getPath().toOSString()));
			manager.registerOpenDoc(doc, filePath);

			registered = true;
		}

		return registered;
		
	}

	/**
	 * Takes the same lock as registerFile, so open-document bookkeeping is changed by one caller
	 * at a time.
	 */
	public void unregisterFile(IDocumentSpecification doc, IPath path) 
	{
		synchronized (CMFactoryInternal.getLockObject()) 
		{
			ProjectManager manager = CMFactoryInternal.getManager();
			
			if (manager != null) 
				manager.unregisterOpenDoc(doc, path);
		}
	}

	/**
	 * Adds the file to the manager's external project and then registers it as an open document;
	 * no lock is taken here.
	 */
	public void registerExternalFile(IDocumentSpecification doc, IPath file, IProjectLoadListener progressListener)
	{
		// Adds the file to the list of files for the external project
		CMFactoryInternal.getManager().getExternalProject().addFile(file);

		ProjectManager manager = CMFactoryInternal.getManager();
		
		if (manager != null)
		{
			manager.registerOpenDoc(doc, file);
		}
	}

	public void unregisterExternalFile(IDocumentSpecification doc, IPath path) 
	{
		CMFactoryInternal.getManager().getExternalProject().removeFile(path);

		ProjectManager manager = CMFactoryInternal.getManager();
		
		if (manager != null)
		{
			manager.unregisterOpenDoc(doc, path);
		}
	}
	
	/**
	 * Finds the project from the path the manager recorded for the document. Returns false when no
	 * path is recorded.
	 */
	public boolean documentChanged(IDocumentSpecification spec)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		IPath path = manager.getPathForDocument(spec);
		
		if (path != null)
		{
			IProject codeModelProject = manager.getCMProjectForFile(path);
			return documentChangedCore(codeModelProject, spec);
		}
		else
			return false;
	}

	
	/**
	 * Uses the given project path instead of the document's recorded path.
	 */
	public boolean documentChanged(IPath projectPath, IDocumentSpecification spec)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		
		if (manager != null)
		{
			IProject codeModelProject = manager.getProjectFor(projectPath);
			return documentChangedCore(codeModelProject, spec);
		}
		else
			return false;
	}


	/**
	 * Acts only on a concrete Project with a non-null document, which receives a
	 * FileDocumentSpecification pairing the document's OS path with the document. The document
	 * must have a recorded path, because path.toOSString() is called without a check.
	 */
	private boolean documentChangedCore(IProject project, IDocumentSpecification spec) 
	{

		ProjectManager manager = CMFactoryInternal.getManager();

		if (manager != null && spec != null && project != null && project instanceof Project)
		{

			IPath path = manager.getPathForDocument(spec);
			String osPath = path.toOSString();

			((Project)project).documentChanged(new FileDocumentSpecification(osPath, spec));
			return true;
		}
		else
			return false;
	}


	/**
	 * Returns true only when the path is parseable and was passed to the manager.
	 */
	public boolean fileChanged(String filePath)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		if (manager != null)
		{
			FileSpecification fileSpec = new FileSpecification(filePath);

			if (CMFactoryInternal.getResourceHandlerManager().canParseFile(fileSpec))
			{
				manager.fileChanged(fileSpec);	
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Skips null entries and unparseable files, but returns true whenever a manager exists, even
	 * if nothing was parsed.
	 */
	public boolean fileChanged(Vector<File> files)
	{
		if (files == null) return false;
		
		ProjectManager manager = CMFactoryInternal.getManager();
		if (manager != null)
		{
			for (int i = 0; i < files.size(); i++)
			{
				File file = files.get(i);
				if (file != null)
				{
					FileSpecification fileSpec = new FileSpecification(file.getAbsolutePath());
					if (CMFactoryInternal.getResourceHandlerManager().canParseFile(fileSpec))
						manager.fileChanged(fileSpec);
				}
			}
			return true;
		}
		
		return false;
	}

	
	
	/**
	 * Closes only files that are open as documents; returns false for anything else.
	 */
	public boolean closeFile(IPath filePath)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		if (manager != null)
		{
			IDocumentSpecification spec = manager.getDocumentForPath(filePath);
			if (spec != null)
			{
				unregisterFile(spec, filePath);
				return true;
			}
		}
		
		return false;
	}


	/**
	 * A path that is not parseable is ignored and gives false.
	 */
	public boolean fileRemoved(String filePath)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		if (manager != null)
		{
			FileSpecification fileSpec = new FileSpecification(filePath);
			
			if (CMFactoryInternal.getResourceHandlerManager().canParseFile(fileSpec))
			{
				manager.fileRemoved(fileSpec);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when there is no manager or no project, or when the project is not a concrete
	 * Project.
	 */
	public IPath getProjectPathForFile(IPath filePath)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		
		if (manager != null)
		{
			IProject codeModelProject = manager.getCMProjectForFile(filePath);
			
			if (codeModelProject != null && codeModelProject instanceof Project)
			{
				return codeModelProject.getSpecification().getPath();
			}
			else
				return null;
		}
		else
			return null;
	}
	
	
	public IDocumentSpecification getDocumentSpecification(IPath filePath)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		
		if (manager != null)
		{
			return manager.getDocumentForPath(filePath);
		}
		else
			return null;	
	}


	/**
	 * Looks up the open document for the path, then its project, falling back to a lookup by the
	 * document's path. Returns null if any step finds nothing.
	 */
	public IASNode getBaseFileNode(IPath filePath)
	{
		ProjectManager manager = CMFactoryInternal.getManager();
		
		if (manager != null)
		{
			IDocumentSpecification spec = manager.getDocumentForPath(filePath);

			if (spec != null)
			{
				IPath path = spec.getPath();
				
				// try to find the doc's project in the list of loaded projects
				IProject project = manager.getProjectForDocument(spec);

				// if we didn't find the project, try to determine the project from the file name
				if (project == null)
					project = manager.getProjectForFile(path);
				
				if (project != null)
					return project.findFileNodeInProject(path);
			}
		}
		
		return null;
	}

	/**
	 * A file counts as external when the external project holds a node for it.
	 */
	public boolean isExternalFile(IPath file)
	{
		if (CMFactoryInternal.getManager().getExternalProject().findFileNodeInProject(file) != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns true for any file.
	 */
	public boolean areProjectsRegistered(IPath file)
	{
		return true;
	}

	/**
	 * Checked under the code model lock.
	 */
	public boolean isProjectRegistered(IPath projectPath )
	{
		boolean registered;
		synchronized( CMFactoryInternal.getLockObject() )
		{
			IProjectManager manager = CMFactoryInternal.getManager();
			registered = manager.getProjectFor( projectPath ) != null;
		}
		return registered;
	}

}
