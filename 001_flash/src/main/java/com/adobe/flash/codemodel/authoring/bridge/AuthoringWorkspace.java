/*
 * Gives the code model a state directory and names for per-project cache files. The other
 * workspace queries return empty arrays or null, and log and warn discard their input.
 */
package com.adobe.flash.codemodel.authoring.bridge;

import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.internal.project.IWorkspaceSpecification;
import com.adobe.flexbuilder.codemodel.internal.project.LocalProjectSource;
import com.adobe.flexbuilder.codemodel.internal.project.ProjectSource;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.project.IProjectSpecification;

import java.io.File;

import org.eclipse.core.runtime.IPath;

public class AuthoringWorkspace implements IWorkspaceSpecification
{
	private static final String SWC_COMMENT_CACHE = "swcCommentCache";
	private IPath fCacheLocation = null; // $NON-NLS$

	public AuthoringWorkspace()
	{
		
	}
	
	
	/**
	 * Stores the location as the state location, then makes sure its swcCommentCache subdirectory
	 * exists, logging through the code model workspace if the directory cannot be created. A null
	 * location only clears the state location.
	 */
	public void setSWCCacheLocation(IPath location)
	{
		fCacheLocation = location;

		if (location != null)
		{
			location = location.append(SWC_COMMENT_CACHE);
			location = location.addTrailingSeparator(); // Make sure in its directory form
			
			// attempt to precreate the swc cache location
			File cacheParentDir = location.toFile();
			if (!cacheParentDir.exists() && !cacheParentDir.mkdirs()) 
			{
				Exception exception = new Exception("Could not access state location"); // $NON-NLS$
				CMFactoryInternal.getWorkspace().log(exception.getMessage(), exception);
			}
		}
	}
	

	public IPath getStateLocation()
	{
		return fCacheLocation;
	}

	
	/**
	 * Local sources are named by project name as "local_<name>_". Other sources are named by their
	 * type's string value and the hash code of their path, as "<type>_<hash>_". A source without a
	 * path gives an empty name, and a null source gives null.
	 */
	@Override
	public String getProjectCacheFileName(ProjectSource source)
	{
		if (source != null)
		{
			if (source instanceof LocalProjectSource)
			{
				return "local_" + ((LocalProjectSource)source).getProjectName() + "_"; // $NON-NLS$
			}
			else if (source.getPath() != null)
			{
				String pathHash = String.valueOf(source.getPath().hashCode());
				return source.getType().getStringValue() + "_" + pathHash + "_"; // $NON-NLS$
			}
			else
				return ""; // $NON-NLS$
		}
		else
			return null;
	}

	
	/**
	 * Computes the cache file name from the hash code of the project's path.
	 */
	@Override
	public String getProjectCacheFileName(final IProjectSpecification project)
	{
		if (project == null)
		{
			return null;
		}
		
		return convertPathToHashCode(project.getPath());
	}

	/**
	 * The hash of the OS path string can be negative, which gives a name with a leading minus
	 * sign. A given path always maps to the same name.
	 */
	private String convertPathToHashCode(IPath path)
	{
		if (path == null)
		{
			return null;
		}
		else
		{
			// get the file path as a string and compute the hashCode
			String osString = path.toOSString();	
			return Integer.toString(osString.hashCode());
		}
	}

	
	/**
	 * Requires setSWCCacheLocation to have set a non-null location, since getStateLocation is used
	 * without a check.
	 */
	@Override
	public IPath getFileInStateLocation(String fileName)
	{
		return getStateLocation().append(fileName);
	}


	/**
	 * Always empty; findMember, findProjectsContainingPath and getAdapter below likewise always
	 * return null.
	 */
	@Override
	public IPath[] getProjectsForLocation(IPath path)
	{
		IPath[] result = new IPath[0];
		return result;
	}


	@Override
	public IPath findMember(IPath path)
	{
		return null;
	}


	@Override
	public IPath[] findProjectsContainingPath(IProject context, IPath path)
	{
		return null;
	}


	@Override
	public void log(String message, Exception e)
	{
		
	}


	@Override
	public void warn(String string, Exception e)
	{
		
	}


	@Override
	public Object getAdapter(Object adaptable, Class adapterType)
	{
		return null;
	}

}
