/*
 * Decides whether a package name passes include and exclude patterns, caching each answer in hit
 * and miss sets. The constructor sorts each pattern array and converts its patterns: "x.*.*"
 * matches x and its subpackages, "x.*" matches only x, and "*" matches only the empty package
 * name. pass needs an include match whenever includes exist, then rejects any name that matches an
 * exclude. A static set of top-level class names supports isUnNamedBuiltin.
 */
package com.adobe.flash.profiler.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("nls")
public class DefinitionFilter 
{
	public static final Set<String> builtins = new HashSet<String>();
		
	// some constants pool up from various libs
	static
	{
		builtins.add("String");
		builtins.add("Boolean");
		builtins.add("Namespace");
		builtins.add("Class");
		builtins.add("uint");
		builtins.add("Object");
		builtins.add("Number");
		builtins.add("int");
		builtins.add("String");
		builtins.add("Function");
		builtins.add("Array");
		builtins.add("SecurityError");
		builtins.add("URIError");
		builtins.add("ReferenceError");
		builtins.add("ArgumentError");
		builtins.add("EvalError");
		builtins.add("SyntaxError");
		builtins.add("UninitializedError");
		builtins.add("TypeError");
		builtins.add("DefinitionError");
		builtins.add("Error");
		builtins.add("RangeError");
		builtins.add("VerifyError");
		builtins.add("Math");
		builtins.add("RegExp");
		builtins.add("XMLList");
		builtins.add("XML");
		builtins.add("QName");
		builtins.add("Date");
	}
	
	private String[] includes;
	private String[] excludes;
	private boolean[] includeTypes;
	private boolean[] excludeTypes;
	
	private Set<String> hits;
	private Set<String> misses;
			
	public DefinitionFilter(String[] includes, String[] excludes)
	{
		if (includes != null)
		{
			// Sorts the caller's array in place.
			Arrays.sort(includes);
		}
		// The converted arrays have the same length as the input. A pattern with no recognised
		// wildcard suffix leaves a null slot that matches nothing in pass.
		init(includes, this.includes = new String[includes != null ? includes.length : 0], includeTypes = new boolean[includes != null ? includes.length : 0]);
		if (excludes != null)
		{
			Arrays.sort(excludes);
		}
		init(excludes, this.excludes = new String[excludes != null ? excludes.length : 0], excludeTypes = new boolean[excludes != null ? excludes.length : 0]);

		hits = new HashSet<String>();
		misses = new HashSet<String>();
	}
	
	private void init(String[] filters, String[] newFilters, boolean[] newFilterTypes)
	{
		if (filters == null)
		{
			return;
		}
		String filter;
		
		int count = filters.length;
		for (int i = 0; i < count; i++)
		{
			filter = filters[i];
			if (filter != null)
			{
				if (filter.equals("*"))
				{
					// "*" becomes an exact match on the empty string, so it matches only the
					// unnamed package.
					newFilterTypes[i] = false;
					newFilters[i] = "";
				}
				else if (filter.endsWith(".*.*"))
				{
					newFilterTypes[i] = true;
					newFilters[i] = filter.substring(0, filter.length() - 4);
				}
				else if (filter.endsWith(".*"))
				{
					newFilterTypes[i] = false;
					// "mx.core.*" becomes "mx.core" and matches only that exact name.
					newFilters[i] = filter.substring(0, filter.length() - 2);
				}
			}
		}			
	}
	
	public static boolean isUnNamedBuiltin(String packageName, String className)
	{
		// ("", "Array") gives true, but ("flash.utils", "Array") gives false because the package
		// is named.
		if ((packageName == null || packageName.length() == 0) && className != null)
		{
			if (builtins.contains(className))
			{
				return true;
			}
		}
		return false;
	}
	
	
	
	public boolean isEmpty()
	{
		// The constructor always creates both arrays, so after construction only their lengths
		// matter here.
		if ((includes == null || includes.length == 0) && (excludes == null || excludes.length == 0))
		{
			return true;
		}
		return false;		
	}
	
	public boolean pass(String packageName)
	{
		// Answers are cached for good, which holds because the patterns never change after
		// construction.
		if (hits.contains(packageName))
			return true;

		if (misses.contains(packageName))
			return false;
		
		boolean passed = false;
		
		if (includes.length > 0)
		{
			int count = includes.length;
			for (int i = 0; i < count; i++)
			{
				if (packageName.equals(includes[i]))
				{
					passed = true;
					break;
				}
				else if (includeTypes[i])
				{
					// The prefix must be followed by a dot, so "mx" matches "mx.core" but not
					// "mxml". An exact-length name was already caught by equals, so charAt stays
					// in range.
					if (packageName.startsWith(includes[i]) && packageName.charAt(includes[i].length()) == '.')
					{
						passed = true;
						break;
					}
				}
			}
		}
		else
		{
			passed = true; // by default, pass everything to exclude
		}
		
		if (passed == false)
		{
			// A name that fails the includes is cached as a miss without scanning the excludes.
			misses.add(packageName);
			return false;
		}
		
		// With includes "mx.*.*" and excludes "mx.core.*", the name "mx.core" is rejected while
		// "mx.controls" passes.
		if (excludes.length > 0)
		{
			int count = excludes.length;
			for (int i = 0; i < count; i++)
			{
				if (packageName.equals(excludes[i]))
				{
					passed = false;
					break;
				}
				else if (excludeTypes[i])
				{
					if (packageName.startsWith(excludes[i]) && packageName.charAt(excludes[i].length()) == '.')
					{
						passed = false;
						break;
					}
				}
			}
		}
		
		// passed includes, passed excludes
		if (passed)
		{
			hits.add(packageName);
		}
		else
		{
			misses.add(packageName);
		}
		
		return passed;
	}
}
