/*
 * Supplies the project description for a Flash Authoring project, built from a project path and a
 * semicolon-separated class path string. Several getters call buildProjectCache first. On its
 * first run, or after clearProjectCache, it parses the class path string into source and library
 * entries and resets the cached root name, kind, output folder, entry map, output file set and
 * version. Others, such as getProjectName, getPath, isOutputFile and getMXMLVersion, read fields
 * directly without rebuilding.
 */
package com.adobe.flash.codemodel.authoring.project;

import com.adobe.flexbuilder.codemodel.internal.project.BaseProjectSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.ICMClassPathEntry;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectSource;
import com.adobe.flexbuilder.codemodel.mxml.MXMLVersion;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A class that implements the IProjectSpecification interface for a SWF in Flash Authoring
 * 
 */
public class FlashProjectSpecification extends BaseProjectSpecification
{	 
	// Cached project properties, rebuilt lazily by buildProjectCache()
	protected boolean fIsCached;
	protected String fCachedApplicationRootName;
	protected ProjectSource[] fCachedSources;
	protected ProjectSource[] fCachedClassPaths;
	protected IPath fCachedOutputFolderPath;
	
	/**
	 * Recreated empty on each rebuild; getClassPathEntry returns null for any path that has no
	 * entry here.
	 */
	protected Map<IPath, ICMClassPathEntry> fEntryMap;
	
	// Our output files
	protected HashSet<IPath> fGeneratedFiles = new HashSet<IPath>(2);
	
	/**
	 * Reset to CURRENT on each rebuild as well, though getMXMLVersion reads it without triggering
	 * one.
	 */
	private MXMLVersion fVersion = MXMLVersion.CURRENT;
	
	// hashmap of SWC lookup strings to resource bundles
	private HashMap<String, IPath> fResourceBundles = new HashMap<String, IPath>(5);
	
	/**
	 * This is assigned only in buildProjectCache(), so isProjectKind() triggers that rebuild
	 * before reading it.
	 */
	private EnumSet<ProjectKind> fKindSet;
	private IPath fProjectPath;
	private String fProjectName;
	/**
	 * Raw class path string in the form parsed by loadClassPaths; it stays null under the IPath
	 * constructor until reloadClassPathInfo is called.
	 */
	private String fClassPathInfo;
	
	public FlashProjectSpecification(String projectFilePath, String classPathInfo)
	{
		super();
		fClassPathInfo = classPathInfo;
		initCommon(projectFilePath);
	}
	
	public FlashProjectSpecification(String projectFilePath)
	{
		super();
		initCommon(projectFilePath);
	}
	
	/**
	 * This constructor never sets fClassPathInfo, so the source and class path lists stay empty.
	 */
	public FlashProjectSpecification(IPath projectPath)
	{
		super();
		fProjectPath = projectPath;
		fProjectName = fProjectPath.lastSegment();
	}
	
	/**
	 * The project name is the last path segment, so "/work/Game" gives "Game", which
	 * buildProjectCache turns into the root name "Game.as".
	 */
	private void initCommon(String projectFilePath)
	{
		fProjectPath = new Path(projectFilePath);
		fProjectName = fProjectPath.lastSegment();
	}
	
	private void buildProjectCache()
	{
		// The guard makes repeated getter calls cheap; the whole body runs again only after
		// clearProjectCache resets the flag.
		if (!this.fIsCached)
		{
			fCachedApplicationRootName = fProjectName + ".as";
			fKindSet = EnumSet.of(ProjectKind.STANDARD_PROJECT);
			
			// No output folder is recorded, so isInOutputFolder answers false after every rebuild.
			fCachedOutputFolderPath = null;
			
			fEntryMap = new HashMap<IPath, ICMClassPathEntry>();

			// A fresh set replaces any output files recorded before the rebuild.
			fGeneratedFiles = new HashSet<IPath>(2);
			
			fVersion = MXMLVersion.CURRENT;
			
			boolean cacheResult = true;
			
			ArrayList<String> outSourcePaths = new ArrayList<String>();
			ArrayList<String> outClassPaths = new ArrayList<String>();
			
			// With a null or empty string both lists stay empty, so the cached source and library
			// arrays become empty arrays rather than null.
			loadClassPathInfo(fClassPathInfo, outSourcePaths, outClassPaths);
			
			cacheSourcePaths(outSourcePaths);
			cacheClassPaths(outClassPaths);

			fIsCached = cacheResult;
		}
	}
		
	// Call this to update the projects stored info
	public void reloadClassPathInfo(String classPathInfo)
	{
		// The cache is not cleared here, so call clearProjectCache afterwards for the new string
		// to be parsed.
		fClassPathInfo = classPathInfo;
	}
	
	public String getClassPathInfo()
	{
		return fClassPathInfo;
	}
	
	public void loadClassPathInfo(String classPathInfo, ArrayList<String> outSourcePaths, ArrayList<String> outClassPaths) 
	{		
		if(classPathInfo != null && classPathInfo.length() > 0)
		{
			loadClassPaths(classPathInfo, outSourcePaths, outClassPaths);			
		}
	}
	
	// Splits the ';'-separated class path info into "src:" source paths and "lib:" class paths
	private void loadClassPaths(String classPathInfo, ArrayList<String> outSourcePaths, ArrayList<String> outClassPaths)
	{
		// Example: "src:a;lib:b;lib:a;src:a;foo" gives sources [a] and class paths [b]. The later
		// "lib:a" and "src:a" are dropped as duplicates, and "foo", having no tag, is ignored.
		String[] paths = classPathInfo.split(";");
		
		for(int i = 0; i < paths.length; i++)
		{			
			String path = paths[i];		

			if(path.startsWith("src:"))
			{
				// replace removes every occurrence of the tag, not only the leading one.
				path = path.replace("src:", "");
				
				if(!outSourcePaths.contains(path))
				{
					outSourcePaths.add(path);
				}
			}
			else if(path.startsWith("lib:"))
			{
				path = path.replace("lib:", "");
				
				// A lib path already listed as a source is skipped, but only when its src entry
				// came earlier in the string.
				if(!outSourcePaths.contains(path) && !outClassPaths.contains(path))
				{
					outClassPaths.add(path);
				}
			}
		}
	}
	
	// caches the given source paths as project sources
	public void cacheSourcePaths(ArrayList<String> xmlSourcePaths)
    {
    	// Collected in a HashSet, so the resulting array order need not follow the order of the
    	// input list.
    	HashSet<ProjectSource> potentialSources = new HashSet<ProjectSource>();
		for(int i = 0; i < xmlSourcePaths.size(); i++)
		{
			String location = xmlSourcePaths.get(i);
			
			IPath path = new Path(location);
			
			potentialSources.add(new ProjectSource(ProjectSource.ProjectSourceKind.TYPE_SOURCE, normalizePath(path), null));
		}	
		
		fCachedSources = potentialSources.toArray(new ProjectSource[0]);
    }
	
	// caches the given class paths as project libraries
	public void cacheClassPaths(ArrayList<String> xmlClassPaths)
    {			
    	// An ArrayList keeps the input order of the library entries, unlike cacheSourcePaths.
    	ArrayList<ProjectSource> allClassPaths = new ArrayList<ProjectSource>();
    	
    	
    	for(int i = 0; i < xmlClassPaths.size(); i++)
    	{
    		String location = xmlClassPaths.get(i);
    	
    		IPath path = new Path(location);
    		
    		allClassPaths.add(new ProjectSource(ProjectSource.ProjectSourceKind.TYPE_LIBRARY, normalizePath(path), null));
    	}
    	
        fCachedClassPaths = allClassPaths.toArray(new ProjectSource[0]);
    }

	@Override
	protected ProjectSource[] getSourcePathSources()
	{
		buildProjectCache();

		return fCachedSources;
	}

	@Override
	protected ProjectSource[] getClassPathSources() 
	{	
		buildProjectCache();
		
		return fCachedClassPaths;
	}

	@Override
	public ICMClassPathEntry getClassPathEntry(IPath path)
	{
		buildProjectCache();

		return fEntryMap.get(path);
	}
	
	@Override
	public String getApplicationRootName()
	{
		buildProjectCache();
		return fCachedApplicationRootName;
	}
	
	@Override
	public String getProjectName() { return fProjectName; }

	@Override
	public IPath getPath()
	{
		return fProjectPath;
	}
	
	@Override
	public boolean isProjectKind(ProjectKind kind)
	{
		buildProjectCache();
		return fKindSet.contains(kind);
	}
	
	@Override
	public boolean isOutputFile(IPath path)
	{
		return fGeneratedFiles.contains(path);
	}
	
	@Override
	public boolean isInOutputFolder(IPath path)
	{
		buildProjectCache();
		if (fCachedOutputFolderPath != null)
		{
			return fCachedOutputFolderPath.isPrefixOf(path);
		}
		return false;
	}

	@Override
	public MXMLVersion getMXMLVersion()
	{
		return fVersion;
	}
	
	@Override
	public IPath getResourceBundleForSWC(IFileSpecification swcFile)
	{
		
		// Example: a SWC at "/libs/core.swc" becomes the key "core_rb.swc"; null is returned when
		// no bundle is stored under that key.
		Path path = new Path(swcFile.getPath());
		
		String lastPart = path.removeFileExtension().lastSegment();
		
		lastPart = lastPart + "_rb.swc";
		
		return fResourceBundles.get(lastPart);
	}

	@Override
	public IPath[] getReferencingProjects(IASNode context) {
		return new Path[0];
	}
	
	@Override
	public boolean equals(IProjectSpecification projectSpec)
	{
		// Only the very same instance counts as equal, so two specifications for the same path are
		// not equal.
		if (projectSpec instanceof FlashProjectSpecification)
		{	
			FlashProjectSpecification flashProjectSpec = (FlashProjectSpecification)projectSpec;
			if (flashProjectSpec == this)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// A constant hash stays consistent with the identity-only equals above.
		return 0;
	}
	
	// Marks the cache stale so it is rebuilt on the next access
	public void clearProjectCache()
	{		
		// Only the flag is reset; the old cached values stay in place until the next cache-backed
		// getter rebuilds them.
		fIsCached = false;
	}
}
