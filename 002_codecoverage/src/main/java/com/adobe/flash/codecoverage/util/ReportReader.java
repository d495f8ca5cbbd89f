/*
 * Reads a loaded coverage report and turns its per-file and per-class maps into display rows:
 * package summaries, class summaries and per-line source listings. getPackages first rebuilds four
 * package-keyed totals through calculatePackageCoverage, then derives rounded line and method
 * percentages from them. getClasses builds one ClassInfo per reported class and then appends the
 * classes listed as missed. getLines reads the class's source text from a zip archive whose path
 * setFileName derives, and marks each line with debug and execution data. The report level decides
 * which data is used: line data only when it is at most 0, and method data only when it is at
 * least 0.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.QName;
import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.LineInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is responsible for reading coverage report and source file
 * and provide the information to display in various views
 */
public class ReportReader implements ILineInfoProvider
{
	/**
	 * Source of every map read here. It is null until setReport is called, and every method other
	 * than setFileName dereferences it.
	 */
	private CodeCoverageReport report;
	
	//calculated package coverage parameters
	private Map<String, Integer> packageToExecutedLines = new HashMap<String, Integer>();
	/**
	 * Per-package sum of debug line counts across files, used as the denominator for line coverage
	 * and refilled by calculatePackageCoverage.
	 */
	private Map<String, Integer> packageToDebugLines = new HashMap<String, Integer>();
	/**
	 * Per-package sum of method counts, used as the denominator for method coverage.
	 */
	private Map<String, Integer> packageToAvailableMethods = new HashMap<String, Integer>();
	/**
	 * Per-package sum of executed method counts, used as the numerator for method coverage.
	 */
	private Map<String, Integer> packageToExecutedMethods = new HashMap<String, Integer>();
	
	/**
	 * Path of the sources archive. It is set by setFileName and must be set before getLines is
	 * called.
	 */
	private String sourcesFile;
	
	/**
	 * Holds the archive opened by the latest getLines call. It is closed again once that call's
	 * lines are read.
	 */
	private ZipFile compressedSourcesFile;
	
	public int connectedCounter;
	
	/**
	 * Sets the coverage report to read from
	 * @param report
	 */
	public void setReport(CodeCoverageReport report)
	{
		this.report = report;
	}
	
	/**
	 * Method returns packages from the coverage report
	 * along with statistics 
	 * 
	 * @return
	 */
	public Set<PackageInfo> getPackages()
	{
		// Rebuilds the totals first so each call reflects the current report rather than sums left
		// from an earlier call.
		calculatePackageCoverage();
		
		// Packages come from the package-to-class map. A package with no file in the debug-line
		// map still appears, with 0 line and method coverage.
		Iterator<String> itr = report.getPackageToClassNames().keySet().iterator();
		
		Set<PackageInfo> result = new HashSet<PackageInfo>();
		
		while(itr.hasNext())
		{
			String packageName = itr.next();
			PackageInfo packageInfo = new PackageInfo(packageName, getPackageCodeCoverage(packageName));
			
			// set method coverage percentage
			packageInfo.setMethodCoveragePercentage(getPackageMethodCoverage(packageName));
			
			// Missed classes only contribute a count here. A package with no entry leaves the
			// count unset.
			Map<QName, String> missedclassesToFiles = report.getPackageToMissedClassesAndFiles().get(packageName);
			
			if(missedclassesToFiles != null)
			{
				packageInfo.setNoOfMissedClasses(missedclassesToFiles.size());
			}
			
			result.add(packageInfo);
		}
		
		return result;
	}
	
	/**
	 * Method calculates the parameters for packages including the package level coverage percentage etc
	 * depending on the report level like report containing method information
	 */
	private void calculatePackageCoverage()
	{
		// Clearing is required because the loop below only adds to existing entries; without it, a
		// second call would double every sum.
		packageToExecutedLines.clear();
		packageToDebugLines.clear();
		packageToAvailableMethods.clear();
		packageToExecutedMethods.clear();
		
		// The loop is driven by the debug-line map, so a file present only in the executed-line
		// map is never counted. Each file visited must map to a class in the file-to-class map.
		Iterator<String> filesIterator = report.getFileToDebugLines().keySet().iterator();
		String file;
		QName className;
		String packageName;
		
		Integer executedLinesPerPackage;
		Map<Integer,Integer> executedLines;
		
		Set<Integer> debugLines;
		Integer debugLinesPerPackage;
		
		Set<String> executedMethods;
		Set<String> availableMethods;
		
		Integer availableMethodsPerPackage;
		Integer executedMethodsPerPackage;
		
		while(filesIterator.hasNext())
		{
			file = filesIterator.next();
			
			className = report.getFileToClassName().get(file);
			// The class's namespace URI is the package key, matching the keys read back in
			// getPackages.
			packageName = className.getNamespaceURI();
			
			// Level 0 passes both this test and the one below, so line and method totals are both
			// gathered. A negative level gathers lines only, and a positive level gathers methods
			// only.
			if(report.getLevel() <= 0)
			{
				executedLinesPerPackage = packageToExecutedLines.get(packageName);
				executedLines = report.getFileToExecutedLines().get(file);
				
				if(executedLines != null)
				{
					if(executedLinesPerPackage != null)
					{
						// The size counts distinct lines hit, not how often they ran. Sums add
						// across files: two files with 3 and 5 executed lines give the package 8.
						packageToExecutedLines.put(packageName, new Integer(executedLinesPerPackage.intValue() + executedLines.size()));
					}
					else
					{
						packageToExecutedLines.put(packageName, new Integer(executedLines.size()));
					}
				}
				
				debugLinesPerPackage = packageToDebugLines.get(packageName);
				debugLines = report.getFileToDebugLines().get(file);
				
				if(debugLines != null)
				{
					if(debugLinesPerPackage != null)
					{
						packageToDebugLines.put(packageName, new Integer(debugLinesPerPackage.intValue() + debugLines.size()));
					}
					else
					{
						packageToDebugLines.put(packageName, new Integer(debugLines.size()));
					}
				}
			}
			
			if(report.getLevel() >= 0)
			{
				availableMethodsPerPackage = packageToAvailableMethods.get(packageName);
				// Method sets are keyed by class name rather than file name.
				availableMethods = report.getClassNameToMethods().get(className);
				
				if(availableMethods != null)
				{
					if(availableMethodsPerPackage != null)
					{
						packageToAvailableMethods.put(packageName, new Integer(availableMethodsPerPackage.intValue() + availableMethods.size()));
					}
					else
					{
						packageToAvailableMethods.put(packageName, new Integer(availableMethods.size()));
					}
				}
				
				executedMethodsPerPackage = packageToExecutedMethods.get(packageName);
				executedMethods = report.getClassNameToExecutedMethods().get(className);
				
				if(executedMethods != null)
				{
					if(executedMethodsPerPackage != null)
					{
						packageToExecutedMethods.put(packageName, new Integer(executedMethodsPerPackage.intValue() + executedMethods.size()));
					}
					else
					{
						packageToExecutedMethods.put(packageName, new Integer(executedMethods.size()));
					}
				}
			}
		}
	}
	
	/**
	 * package level coverage based on the line coverage information
	 * 
	 * @param packageName
	 * @return int
	 */
	private int getPackageCodeCoverage(String packageName)
	{
		int result = 0;
		
		// The result stays 0 when the level excludes line data or when no line in the package ran.
		if(report.getLevel() <= 0)
		{
			Integer executedLines = packageToExecutedLines.get(packageName);
			Integer debugLines = packageToDebugLines.get(packageName);
			
			if(executedLines != null)
			{
				// The float cast keeps integer division from truncating to 0. For example, 8
				// executed of 20 debug lines gives 0.4, times 100, which rounds to 40; 2 of 3
				// gives 66.67, which rounds to 67.
				result = Math.round(((float)executedLines.intValue()/debugLines.intValue())*100);
			}
		}
		return result;
	}
	
	/**
	 * Method returns the package level coverage percentage based on the method coverage in that package
	 * 
	 * @param packageName
	 * @return int
	 */
	private int getPackageMethodCoverage(String packageName)
	{
		int result = 0;
		
		if(report.getLevel() >= 0)
		{
			Integer executedMethods = packageToExecutedMethods.get(packageName);
			Integer availableMethods = packageToAvailableMethods.get(packageName);
			
			if(executedMethods != null)
			{
				// Same rounding as line coverage: 3 executed of 4 available methods yields 75.
				result = Math.round(((float)executedMethods.intValue()/availableMethods.intValue())*100);
			}
		}
		return result;
	}
	
	/**
	 * Method returns the set of classes available for the given package
	 * 
	 * @param packageName
	 * @return Set
	 */
	public Set<ClassInfo> getClasses(String packageName)
	{
		// The package must be in the package-to-class map. The returned set holds both the
		// reported classes and the missed ones.
		Set<QName> classes = report.getPackageToClassNames().get(packageName);
		Iterator<QName> itr = classes.iterator();
		
		QName className;
		
		Set<ClassInfo> result = new HashSet<ClassInfo>();
		
		while(itr.hasNext())
		{
			className = itr.next();
			
			result.add(getClassCodeCoverage(className));
		}
		
		// Missed classes are appended into the same result set after the reported ones.
		getMissedClass(packageName, result);
		
		return result;
	}
	
	/**
	 * Method includes the missed classes for each package into the total classes information available for the given
	 * packages.
	 * 
	 * @param packageName
	 * @param result
	 */
	private void getMissedClass(String packageName, Set<ClassInfo> result)
	{
		// The cast requires the stored map to be a HashMap; any other Map type throws
		// ClassCastException here.
		HashMap<QName, String> missedclassesToFiles = (HashMap)report.getPackageToMissedClassesAndFiles().get(packageName);
		
		if(missedclassesToFiles != null)
		{
			String fileName;
			QName className;
			
			ClassInfo classInfo;
			
			Iterator<QName> itr = missedclassesToFiles.keySet().iterator();
			
			while(itr.hasNext())
			{
				className = itr.next();
				fileName = missedclassesToFiles.get(className);
				
				// A missed class has no report data, so its coverage is 0 and every count column
				// gets the text stored under one message key instead of a number.
				classInfo = new ClassInfo(className, 0);
				
				classInfo.setTotalDebugLines(Messages.get("ui.ClassView.10")); //$NON-NLS-1$
				classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.10")); //$NON-NLS-1$
				
				classInfo.setAvailableMethodsCount(Messages.get("ui.ClassView.10")); //$NON-NLS-1$
				classInfo.setExecutedMethodsCount(Messages.get("ui.ClassView.10")); //$NON-NLS-1$
				
				classInfo.setFileName(fileName);
				
				result.add(classInfo);
			}
		}
	}
	
	/**
	 * @param className
	 * @return ClassInfo
	 */
	private ClassInfo getClassCodeCoverage(QName className)
	{
		String fileName = report.getClassNameToFile().get(className);
		
		Map<Integer, Integer> executedLines = null;
		// Debug lines are read at every level because their count is shown even when line coverage
		// is not computed.
		Set<Integer> debugLines = report.getFileToDebugLines().get(fileName);

		int result = 0;
		
		if(report.getLevel() <= 0)
		{
			executedLines = report.getFileToExecutedLines().get(fileName);
			
			if(executedLines != null && debugLines != null)
			{
				// A line percentage needs both sets. For example, 7 executed of 10 debug lines
				// gives 70; otherwise the value stays 0.
				result = Math.round(((float)executedLines.size()/debugLines.size())*100);
			}
		}
		
		ClassInfo classInfo = new ClassInfo(className, result);
		
		// The branches below fill the two line-count columns. They use a number where data exists,
		// "0" when debug lines exist but none ran, and the text under ui.ClassView.5 where data is
		// absent or the level excludes it.
		if(debugLines != null)
		{
			classInfo.setTotalDebugLines(String.valueOf(debugLines.size()));
			
			if(report.getLevel() <= 0)
			{
				if(executedLines != null)
				{
					classInfo.setTotalExecutedLines(String.valueOf(executedLines.size()));
				}
				else
				{
					classInfo.setTotalExecutedLines("0"); //$NON-NLS-1$
				}
			}
			else
			{
				classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
			}
		}
		else
		{
			classInfo.setTotalDebugLines(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
			
			if(report.getLevel() <= 0)
			{
				if(executedLines != null)
				{
					classInfo.setTotalExecutedLines(String.valueOf(executedLines.size()));
				}
				else
				{
					classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
				}
			}
			else
			{
				classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
			}
		}
		
		classInfo.setFileName(fileName);
		
		// Method data is used only at non-negative levels. The available and executed sets are
		// stored on the ClassInfo even when they are null.
		if(report.getLevel() >= 0)
		{
			Set<String> availableMethods = report.getClassNameToMethods().get(className);
			Set<String> executedMethods = report.getClassNameToExecutedMethods().get(className);
			
			classInfo.setAvailableMethods(availableMethods);
			if(availableMethods != null)
			{
				classInfo.setAvailableMethodsCount(String.valueOf(availableMethods.size()));
			}
			
			classInfo.setExecutedMethods(executedMethods);
			
			// A percentage is set only when the class has at least one method and some of them
			// ran; 3 of 4 gives 75. For an empty method set, the else branch replaces the "0"
			// count set above with placeholder text.
			if(availableMethods != null && availableMethods.size() > 0)
			{
				if(executedMethods != null)
				{
					classInfo.setExecutedMethodsCount(String.valueOf(executedMethods.size()));
					
					classInfo.setMethodCoveragePercentage(Math.round(((float)executedMethods.size()/availableMethods.size())*100));
				}
				else
				{
					classInfo.setExecutedMethodsCount("0"); //$NON-NLS-1$
				}
			}
			else
			{
				classInfo.setAvailableMethodsCount(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
				
				if(executedMethods != null)
				{
					classInfo.setExecutedMethodsCount(String.valueOf(executedMethods.size()));
				}
				else
				{
					classInfo.setExecutedMethodsCount(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
				}
			}
		}
		else
		{
			classInfo.setAvailableMethodsCount(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
			classInfo.setExecutedMethodsCount(Messages.get("ui.ClassView.5")); //$NON-NLS-1$
		}
		
		return classInfo;
	}
	
	/**
	 * Returns one LineInfo per source line of the class's file, read from the sources archive.
	 * Classes in the report get debug and execution flags plus counts, while classes listed only
	 * as missed get plain lines with both flags false. An unknown class or a missing archive gives
	 * an empty list. On a read failure the error is printed to standard error, and the list keeps
	 * whatever lines were read before the failure.
	 */
	public List<LineInfo> getLines(QName className)
	{
		List<LineInfo> result = new ArrayList<LineInfo>();
		
		String fileName = report.getClassNameToFile().get(className);
		
		if(fileName != null)
		{
			Set<Integer> debugLines = report.getFileToDebugLines().get(fileName);
			
			Map<Integer, Integer> executedLines = report.getFileToExecutedLines().get(fileName);
			
			// The report's file name holds ';'-separated parts. Collapsing doubled separators,
			// dropping the first part and turning the next ';' into a path separator gives the zip
			// entry name. Example: "src;;pkg;Foo.as" becomes "src;pkg;Foo.as", then "pkg;Foo.as",
			// then "pkg/Foo.as"; a name such as "src;Foo.as" becomes "Foo.as".
			String tempFileName = fileName.replaceAll(";;", ";"); //$NON-NLS-1$ //$NON-NLS-2$
			int indexSemiColon = tempFileName.indexOf(";"); //$NON-NLS-1$
			
			/* Check if the package is present
			 */
			if(indexSemiColon != -1)	
			{
				tempFileName = tempFileName.substring(indexSemiColon + 1);
				indexSemiColon = tempFileName.indexOf(";"); //$NON-NLS-1$
				
				/* If package exists get the file
				 */
				if(indexSemiColon != -1)
				{
					// A backslash is used when the remaining name already contains one, and '/'
					// otherwise, so the entry name follows the separator style of the stored path.
					String separator = "\\"; //$NON-NLS-1$
					
					if(tempFileName.indexOf('\\') == -1)
					{
						separator = "/"; //$NON-NLS-1$
					}
					
					tempFileName = tempFileName.substring(0, indexSemiColon) + separator + tempFileName.substring(indexSemiColon + 1);
				}
			}
			
			// A missing archive yields an empty list without printing any error.
			File fileObj = new File(sourcesFile);
			
			if(fileObj.exists())
			{
				try
				{
					compressedSourcesFile = new ZipFile(fileObj);
					// getEntry returns null when the archive has no entry with that name.
					ZipEntry entry = compressedSourcesFile.getEntry(tempFileName);
					BufferedInputStream is = new BufferedInputStream(compressedSourcesFile.getInputStream(entry));
					int chr = -1;
					StringBuilder src = new StringBuilder();
					
					int lineNumber = 1;
					
					// Bytes are read one at a time and each is cast to a char. Only '\n' ends a
					// line, so a '\r' before it stays in the line text, and line numbers start at
					// 1.
					while((chr = is.read()) != -1)
					{
						if((char)chr == '\n')
						{
							Integer lineNumberInteger = new Integer(lineNumber);
							boolean debug = false;
							boolean executed = false;
							int lineExecutionCount = 0;
							
							// Flags and counts are looked up only when the level allows line data.
							// The executed map's value for a line is that line's execution count.
							if(debugLines != null && getLevel() <= 0)
							{
								debug = debugLines.contains(lineNumberInteger);
								
								if(executedLines != null)
								{
									executed = executedLines.containsKey(lineNumberInteger);
									
									if(executed)
									{
										lineExecutionCount = executedLines.get(lineNumberInteger).intValue();
									}
								}
							}
							
							LineInfo lineInfo = new LineInfo(src.toString(), debug, executed);
							lineInfo.setLineExecutionCount(lineExecutionCount);
							
							result.add(lineInfo);
							
							src = new StringBuilder();
							lineNumber++;
						}
						else
						{
							src.append((char)chr);
						}
					}
					
					// Text after the final newline still forms a last line, while a file that ends
					// in '\n' adds no empty line here.
					if(src.length() != 0)
					{
						Integer lineNumberInteger = new Integer(lineNumber);
						
						boolean debug = false;
						boolean executed = false;
						int lineExecutionCount = 0;
						
						if(debugLines != null)
						{
							debug = debugLines.contains(lineNumberInteger);
							
							if(executedLines != null)
							{
								executed = executedLines.containsKey(lineNumberInteger);
								
								if(executed)
								{
									lineExecutionCount = executedLines.get(lineNumberInteger).intValue();
								}
							}
						}
						
						LineInfo lineInfo = new LineInfo(src.toString(), debug, executed);
						lineInfo.setLineExecutionCount(lineExecutionCount);
						
						result.add(lineInfo);
					}
					
					// Closing here releases the archive at the end of each call; the next call
					// opens it again into the same field.
					compressedSourcesFile.close();
				}
				catch(IOException e)
				{
					e.printStackTrace(System.err);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
		else
		{
			// A class with no file entry may still be a missed class, which is found by using its
			// namespace URI as the package key.
			String packageName = className.getNamespaceURI();
			
			HashMap<QName, String> missedclassesToFiles = (HashMap<QName, String>)report.getPackageToMissedClassesAndFiles().get(packageName);
			
			/* if MissedClasses exist the query the missed classes for the class name
			 * In case found retrieve the file name and get the lines from that particular file
			 */
			if(missedclassesToFiles != null)
			{	
				String missedFileName = missedclassesToFiles.get(className);
				
				if(missedFileName != null)
				{
					String tempFileName = missedFileName.replaceAll(";;", ";"); //$NON-NLS-1$ //$NON-NLS-2$
					int indexSemiColon = tempFileName.indexOf(";"); //$NON-NLS-1$
					
					/* Check if the package is present
					 */
					if(indexSemiColon != -1)	
					{
						tempFileName = tempFileName.substring(indexSemiColon + 1);
						indexSemiColon = tempFileName.indexOf(";"); //$NON-NLS-1$
						
						/* If package exists get the file
						 */
						if(indexSemiColon != -1)
						{	
							// This is the same name conversion as above, except the separator is
							// always the platform's File.separator.
							tempFileName = tempFileName.substring(0, indexSemiColon) + File.separator + tempFileName.substring(indexSemiColon + 1);
						}
					}
					
					File fileObj = new File(sourcesFile);
					
					if(fileObj.exists())
					{
						try
						{
							compressedSourcesFile = new ZipFile(fileObj);
							ZipEntry entry = compressedSourcesFile.getEntry(tempFileName);
							BufferedInputStream is = new BufferedInputStream(compressedSourcesFile.getInputStream(entry));
							int chr = -1;
							StringBuilder src = new StringBuilder();
							
							int lineNumber = 1;
							
							while((chr = is.read()) != -1)
							{
								if((char)chr == '\n')
								{
									// Missed classes have no line data, so every line is marked as
									// neither debug nor executed.
									LineInfo lineInfo = new LineInfo(src.toString(), false, false);
									
									result.add(lineInfo);
									
									src = new StringBuilder();
									lineNumber++;
								}
								else
								{
									src.append((char)chr);
								}
							}
							
							if(src.length() != 0)
							{
								LineInfo lineInfo = new LineInfo(src.toString(), false, false);
								result.add(lineInfo);
							}
							
							compressedSourcesFile.close();
						}
						catch(IOException e)
						{
							e.printStackTrace(System.err);
						}
						catch(Exception e)
						{
							e.printStackTrace(System.err);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The sources archive sits beside the given file. Its last extension is replaced by the
	 * configured sources extension. A name with no '.' gets that extension appended, as ReportUtil
	 * names the archive it writes.
	 */
	public void setFileName(String fileName)
	{
		//get the logger source file, get the extension
		this.sourcesFile = fileName;
		
		String fileExtension = Messages.get("ui.MonitorView.fileExtensionSources"); 
		// With a sources extension E, "run.log" gives "run" + E and "a.b.c" gives "a.b" + E. The
		// cut is at the last dot wherever it sits, so "dir.x/file" gives "dir" + E.
		int extIndex = sourcesFile.lastIndexOf('.');
		
		if(extIndex != -1)
		{
			sourcesFile = sourcesFile.substring(0, extIndex) + fileExtension;
		}
		else
		{
			sourcesFile = sourcesFile + fileExtension;
		}
	}
	
	/**
	 * Delegates to the report, so setReport must have been called first.
	 */
	public int getPlayerMajorVersion()
	{
		return report.getPlayerMajorVersion();
	}
	
	public int getLevel()
	{
		return report.getLevel();
	}
	
	/**
	 * Returns the set of debug line numbers stored for the class's file in the debug-line map,
	 * which are the lines that can be marked as executed.
	 */
	public Set<Integer> getExecutionLines(QName className)
	{
		return report.getFileToDebugLines().get(report.getClassNameToFile().get(className));
	}
	
	/**
	 * Returns the map from line number to execution count for the class's file. This is the same
	 * map getLines reads its flags and counts from.
	 */
	public Map<Integer, Integer> getExecutedLines(QName className)
	{
		return report.getFileToExecutedLines().get(report.getClassNameToFile().get(className));
	}
}
