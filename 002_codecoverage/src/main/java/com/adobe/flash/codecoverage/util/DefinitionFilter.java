package com.adobe.flash.codecoverage.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides an fast checker for String filters (i.e. data driven by UI).
 * Each incoming package name is checked against a filter to see if
 * it should be included.
 * 
 */
public class DefinitionFilter
{
    private String[] includes;
    private String[] excludes;
    private boolean[] includeTypes;
    private boolean[] excludeTypes;
    
    /**
     * Caches earlier pass results per package name, so repeated checks skip the scan.
     */
    private Set<String> hits;
    private Set<String> misses;
	
	/**
	 * Constructor. 
	 * 
	 * @param includes An array of incoming (Fully Qualified) package names to include,
	 * or <code>null</code> to include all.
	 * @param excludes An array of incoming (Fully Qualified) package names to exclude,
	 * or <code>null</code> to not exclude anything.
	 */
    public DefinitionFilter(String[] includes, String[] excludes)
    {
            super();

            // Sorts the caller's array in place.
            if (includes != null)
                    Arrays.sort(includes);
            // Null filters become empty arrays, so pass() can read lengths without null checks.
            this.includes = new String[includes != null ? includes.length : 0];
            includeTypes = new boolean[includes != null ? includes.length : 0];
            init(includes, this.includes, includeTypes);		

            if (excludes != null)
                    Arrays.sort(excludes);
            this.excludes = new String[excludes != null ? excludes.length : 0];
            excludeTypes = new boolean[excludes != null ? excludes.length : 0];
            init(excludes, this.excludes, excludeTypes);
            
            hits = new HashSet<String>();
            misses = new HashSet<String>();
    }
    
    /**
     * A helper method to assist with filter initialization.
     * 
     * @param filters The original filters.
     * @param newFilters The filters with actual package names.
     * @param newFilterTypes The filters with identification of type (i.e. wildcard).
     */
    private void init(String[] filters, String[] newFilters, boolean[] newFilterTypes)
    {
            // Only "*", ".*.*" and ".*" forms are stored. Any other entry leaves a null slot that
            // never matches an exact name.
            int count = (filters != null) ? filters.length : 0;
            String filter = null;
            
            for (int i =  0; i < count; i++)
            {
                    filter = filters[i];

                    if (filter == null)
                            continue;

                    // "*" becomes an empty exact match, which matches only the empty top-level
                    // package name.
                    if (filter.equals("*"))
                    {
                            newFilterTypes[i] = false;
                            newFilters[i] = "";
                            continue;
                    }
                    
                    // This must be checked before ".*", since ".*.*" also ends with ".*".
                    // "a.b.*.*" matches a.b and every subpackage of it.
                    if (filter.endsWith(".*.*"))
                    {
                            newFilterTypes[i] = true;
                            newFilters[i] = filter.substring(0,filter.length() - ".*.*".length());
                            continue;
                    }
                    
                    // "a.b.*" matches exactly a.b, with no subpackages.
                    if (filter.endsWith(".*"))
                    {
                            newFilterTypes[i] = false;
                            newFilters[i] = filter.substring(0,filter.length() - ".*".length());
                            continue;
                    }
            }
    }
	
    /**
     * Checks to see whether the filter is empty (i.e. no includes and excludes are
     * listed).
     *  
     * @return <code>true</code> if there are no entries in either the include or
     * exclude filters.
     */
    public boolean isEmpty()
    {
    	// Counts slots, not valid entries, so an array of only nulls is still not empty.
    	if ((includes == null || includes.length == 0) && 
    		(excludes == null || excludes.length == 0))
    		return true;
    	
    	return false;
    }
    
	/**
	 * Checks to see if an incoming package name passes the filter.
	 * 
	 * @param packageName The incoming (Fully Qualified) package name to test.
	 * @return <code>true</code> if the package name should pass the filter.
	 * <code>false</code> if it should be excluded (i.e. <code>false</code> is returned).
	 */
    public boolean pass(String packageName)
    {
    	// Results are cached by name, so the filter must not change after construction.
    	if (hits.contains(packageName))
    		return true;

    	if (misses.contains(packageName))
    		return false;

    	boolean passed = false;

    	// With no includes, every name passes the include step.
    	if (includes.length > 0)
    	{
    		int count = includes.length;
    		for (int i = 0; i < count; i++)
    		{
    			// The prefix must be followed by a dot, so "a.b" does not match "a.bc". The prefix
    			// match needs a longer name; an equal-length name is caught by the equals test
    			// first.
    			if (packageName.equals(includes[i]) ||
    				(includeTypes[i] && packageName.startsWith(includes[i]) && 
	   				(packageName.charAt(includes[i].length()) == '.')))
    			{
    				passed = true;
    				break;
    			}
    		}
    	}
    	else // default case is to accept the package name
    		passed = true;

    	// Did we pass the includes check or not?
    	if (! passed)
    	{
    		misses.add(packageName);
    		return false;
    	}

    	// Excludes are checked after includes and override them.
    	if (excludes.length > 0)
    	{
    		int count = excludes.length;
    		for (int i = 0; i < count; i++)
    		{
    			if (packageName.equals(excludes[i]) ||
    				(excludeTypes[i] && 
    				 packageName.startsWith(excludes[i]) &&
    			 	(packageName.charAt(excludes[i].length()) == '.')))
    			{
    				passed = false;
    				break;
    			}
    		}
    	}

    	// Did we pass the excludes check or not?
    	if (passed)
    		hits.add(packageName);
    	else
    		misses.add(packageName);

    	return passed;
    }

    /**
     * Method that checks whether a String denotes that there are
     * no executable lines.
     * @param executableLines
     * @return <code>true</code> if the executableLines String is null,
     * 		has a length of 0, or is equivalent to the localized
     * 		"no executable lines" message.
     */
    public static boolean hasNoExecutableLines(String executableLines)
    {
    // Null, empty or the localized "no executable lines" text all count as having none.
    if (executableLines == null || executableLines.length() == 0 || 
	    executableLines.equals(Messages.get("ui.ClassView.5")))
    	return true;
    
    return false;
    }
    
    /**
     * Checks to see whether a package is the top level package.
     *
     * @param packageName
     * @param packageDisplayName
     * @return <code>true</code> if packageName is top level and
     * 		displayName is equivalent to 'Top Level'
     */
    public static boolean isTopLevel(String packageName, String packageDisplayName)
    {	if ((packageName == null || packageName.length() == 0) && packageDisplayName != null&&
    	(packageDisplayName.equals("Top Level")))
    	return true;
        
        return false;
    }
}
