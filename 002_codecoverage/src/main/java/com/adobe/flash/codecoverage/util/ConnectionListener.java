/*
 * Collects code coverage from connected players and turns it into per-package, per-class and
 * per-line summaries. On connect, the listener subscribes to the session's trace events and
 * resumes it. The two trace callbacks then record executed lines with hit counts and executed
 * methods as they arrive. On disconnect, the session's movie metadata is merged into shared maps
 * of classes, files, debug lines and available methods, and the source tree is scanned for classes
 * that never loaded. getReport, getPackages, getClasses and getLines later read those same maps;
 * level chooses line coverage (level <= 0), method coverage (level >= 0), or both at zero.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.MovieMetaData;
import com.adobe.flash.codecoverage.QName;
import com.adobe.flash.codecoverage.Session;
import com.adobe.flash.codecoverage.TraceListener;
import com.adobe.flash.codecoverage.internal.Client;
import com.adobe.flash.codecoverage.internal.Control;
import com.adobe.flash.codecoverage.internal.IConnectionListener;
import com.adobe.flash.codecoverage.internal.Info;
import com.adobe.flash.codecoverage.internal.PlayerSession;
import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.LineInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One object serves as connection listener, trace sink and line-info provider, so every callback
 * reads and writes the same maps declared below.
 */
public class ConnectionListener implements IConnectionListener, TraceListener, ILineInfoProvider {
	
	/**
	 * Map of fileName to classNames.
	 */
	protected Map<String, QName> fileToClassName = new HashMap<String, QName>();

	/**
	 * Map of fileName to known debug lines
	 */
	protected Map<String, Set<Integer>> fileToDebugLines = new HashMap<String, Set<Integer>>();

	/**
	 * Map of fileName to executed lines
	 */
	protected Map<String, Map<Integer, Integer>> fileToExecutedLines = new HashMap<String, Map<Integer, Integer>>();

	/**
	 * Map of packageName to classNames.
	 */
	protected Map<String, Set<QName>> packageToClassNames = new HashMap<String, Set<QName>>();

	/**
	 * Map of className to fileName.
	 */
	protected Map<QName, String> classNameToFile = new HashMap<QName, String>();
	
	/**
	 * Map of packageName to missedClassNames.
	 * <packageName, <className, fileNames of the class> >
	 */
	protected Map<String, Map<QName, String>> packageToMissedClassesAndFiles = new HashMap<String, Map<QName, String>>();
	
	/**
	 * Per-package sum of distinct executed lines, rebuilt from scratch by calculatePackageCoverage
	 * on each getPackages call.
	 */
	private Map<String, Integer> packageToExecutedLines = new HashMap<String, Integer>();
	
	/**
	 * Per-package sum of debug lines, rebuilt together with packageToExecutedLines; the two form
	 * the line coverage percentage.
	 */
	private Map<String, Integer> packageToDebugLines = new HashMap<String, Integer>();

	/**
	 * Map of ClassName to executed methods in the class
	 * <ClassName, Methods>
	 */
	protected Map<QName, Set<String>> classNameToExecutedMethods = new HashMap<QName, Set<String>>();

	/**
	 * Map to available methods in a class
	 * <ClassName, Methods>
	 */	
	protected Map<QName, Set<String>> classNameToMethods = new HashMap<QName, Set<String>>();
	
	/**
	 * Per-package sum of available method names, rebuilt by calculatePackageCoverage only when
	 * level >= 0.
	 */
	private Map<String, Integer> packageToAvailableMethods = new HashMap<String, Integer>();
	
	/**
	 * Per-package sum of executed method names, paired with packageToAvailableMethods for the
	 * method coverage percentage.
	 */
	private Map<String, Integer> packageToExecutedMethods = new HashMap<String, Integer>();

	/**
	 * The client associated with this listener.
	 */
	protected Client client;

	/**
	 * The player's major version.
	 */
	private int playerMajorVersion;
	
	/**
	 * The level of coverage
	 * <br/> &lt;= 0 : line coverage is collected
	 * <br/> &gt;= 0 : method coverage is collected
	 */
	private int level;
	
	/**
	 * The number of currently connected players.
	 */
	public int connectedCounter;
	
	/**
	 * The total number of players that have connected.
	 */
	public int maxConnectedCounter;
	
	/**
	 * Creates a new ConnectionListener.
	 * 
	 * @param client The client associated with this listener.
	 */
	public ConnectionListener(Client client) {
		// The client supplies the session for each connecting player and receives status text
		// through updateDisplay.
		this.client = client;
	}

	/**
	 * Both counters go up here, but only connectedCounter goes down on disconnect, so
	 * maxConnectedCounter keeps the running total.
	 */
	public void playerConnected(Info info) {
		connectedCounter++;
		maxConnectedCounter++;
		updateDisplay(Messages.format("com.adobe.flash.codecoverage.ui.MonitorView.status.3", new String[] { String.valueOf(connectedCounter)  }));
		Session session = client.getSession(info);
		// Registering here is what makes the session call the two trace methods below; without it
		// no executed lines or methods are recorded.
		session.addTraceListener(this);
		// The cast assumes the client hands back a PlayerSession; any other Session type would
		// throw ClassCastException here.
		Control control = ((PlayerSession) session).getSessionControl();
		// Only a paused, live session is resumed; one already running or already terminated is
		// left as it is.
		if (control.isRunning() == false && control.isTerminated() == false) {
			control.resume();
		}
	}

	public void playerDisconnected(Info info, Session session) {
		// Keeps the lowest nonzero major version across all players, with zero meaning none seen
		// yet. Example: players reporting 11 and then 10 leave 10.
		if (playerMajorVersion == 0
				|| info.getPlayerMajorVersion() < playerMajorVersion)
			playerMajorVersion = info.getPlayerMajorVersion();
		try {
			// The metadata map is raw and keyed by movie URL, hence the casts on each key and
			// value below.
			Map movieMetaDataMap = session.getMovieMetaData();
			Set keyset = movieMetaDataMap.keySet();
			Iterator movieMetaDataIterator = keyset.iterator();
			while(movieMetaDataIterator.hasNext()) {
				String url = (String)movieMetaDataIterator.next();
				MovieMetaData movieMetaData = (MovieMetaData)movieMetaDataMap.get(url);
				if (movieMetaData != null) {
					Iterator<QName> iterator = movieMetaData.getClassNames().iterator();
					Map<QName, String> definitionToFileNameMap = movieMetaData.getLocations();
					Map<String, Set<Integer>> fileNameToLinesMap = movieMetaData.getDebugLineMap();
					QName qname;
					while (iterator.hasNext()) {
						qname = iterator.next();
						// Classes whose namespace contains ".as$" are skipped entirely and never
						// enter any map.
						if (qname != null && qname.getNamespaceURI().contains(".as$")) {
							continue;
						}
						String fileName = definitionToFileNameMap.get(qname);
						Set debugLinesSet = fileNameToLinesMap.get(fileName);
						// The first file to report debug lines keeps them; a later session naming
						// the same file does not overwrite the stored set.
						if (debugLinesSet != null && fileName != null) {
							if (!(fileToDebugLines.containsKey(fileName))) {
								fileToDebugLines.put(fileName, debugLinesSet);
							}
						}
						String packageName = qname.getNamespaceURI();
						
						//check the missedclasses to remove it
						HashMap<QName, String> missedclassesToFiles = (HashMap<QName, String>)packageToMissedClassesAndFiles.get(packageName);
						if (missedclassesToFiles != null) {							
							missedclassesToFiles.remove(qname);
						}
						Set<QName> classNames = packageToClassNames.get(packageName);
						if (classNames == null) {
							classNames = new HashSet<QName>();
							packageToClassNames.put(packageName, classNames);
						}
						// A class seen before under a different file: the previous path up to its
						// first ';' is tested on disk. Example: previous "/old/src;com;A.as" tests
						// "/old/src". If that is gone, the old file's entries are dropped so the
						// new file takes over; otherwise the new file's debug lines are discarded
						// and the class is skipped.
						if (classNames.contains(qname)) {
							if (fileName != null && classNameToFile.get(qname) != null) {
								if (!fileName.equals(classNameToFile.get(qname))) {
									String previousFileName = classNameToFile.get(qname);
									int idx = previousFileName.indexOf(";");
									File testFile = null;
									if (idx != -1) {
										testFile = new File(previousFileName.substring(0, idx));
									} else {
										testFile = new File(previousFileName);
									}
									
									if (!testFile.exists()) {
										//remove the filename entry
										fileToDebugLines.remove(previousFileName);
										fileToClassName.remove(previousFileName);
										classNameToFile.remove(qname);
									} else {
										fileToDebugLines.remove(fileName);
										continue;
									}
								}
							}
						} 
						// A set, so a class reported by several movies or sessions is stored once.
						classNames.add(qname);
						if (fileName != null) {
							// fileToClassName always takes the latest mapping, while
							// classNameToFile below keeps the first file recorded for the class
							// (which can be null).
							fileToClassName.put(fileName, qname);
						}
						if (classNameToFile.get(qname) == null) {
							classNameToFile.put(qname, fileName);
						}
						// Method names are gathered only when method coverage is on. Only the
						// local part is kept, so functions with the same local part in different
						// namespaces count as one.
						if(level >= 0) {
							// get the methods
							Set<String> methodNames = classNameToMethods.get(qname);
							if (methodNames == null) {
								methodNames = new HashSet<String>();
								classNameToMethods.put(qname, methodNames);
							}
							Set functionNames = movieMetaData.getFunctionNames(qname);
							Iterator functionIterator = functionNames.iterator();
							QName methodName;
							while (functionIterator.hasNext()) {
								methodName = (QName)functionIterator.next();
								methodNames.add(methodName.getLocalPart());
							}
						}
						
					}
				}
			}
			// Runs after every movie is merged so classNameToFile is complete before the source
			// directories are searched for unloaded classes.
			findProbableMissedClasses();
		} catch (Exception ex) {
			// Any exception stops the rest of the merge and is only logged; the finally block
			// still decrements the counter.
			GlobalLog.log(null, ex);
		} finally {
			// Runs on success and failure alike, so the status shows the idle message once the
			// last player leaves.
			connectedCounter --;
			if(connectedCounter == 0) {
				updateDisplay(Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.4"));
			} else {
				updateDisplay(Messages.format("com.adobe.flash.codecoverage.ui.MonitorView.status.3", new String[] { String.valueOf(connectedCounter)  }));
			}
		}
	}
	
	/**
	 * Walks a shallow clone of classNameToFile, a snapshot taken at call time. For each package,
	 * it derives a top-level source directory from one class's file path and hands it to
	 * findMissingPackages. The cast needs classNameToFile to be a HashMap, which the field
	 * initializer provides.
	 */
	private void findProbableMissedClasses() throws Exception {	
		Set<String> listOfVerifiedPackages = new HashSet<String>();
		String packageName;
		HashMap<QName, String> tempClassNameToFile = (HashMap)classNameToFile;
		HashMap<QName, String> localClassNameToFile = (HashMap<QName, String>)tempClassNameToFile.clone();
		tempClassNameToFile = null;
		Set entrySet = localClassNameToFile.entrySet();
		Iterator classesIterator = entrySet.iterator();
		Map.Entry<QName, String> classToFile;
		QName qualifiedClassName;
		String fileName;
		if(classesIterator != null) {
			while (classesIterator.hasNext()) {
				classToFile = (Map.Entry<QName, String>)classesIterator.next();
				qualifiedClassName = classToFile.getKey();
				fileName = classToFile.getValue();
				
				packageName = qualifiedClassName.getNamespaceURI();
				// Classes in the empty package or without a file cannot yield a source root, so
				// they are skipped.
				if (packageName == null || packageName.equals("") || fileName == null || fileName.equals("")) {
					continue;
				}
				// One class per package is enough to locate the root. findMissingPackages also
				// adds the dotted names of every directory it visits, so those packages are not
				// scanned twice.
				if (listOfVerifiedPackages.contains(packageName)) {
					continue;
				} else {
					listOfVerifiedPackages.add(packageName);
				}
				// File names are split on ';' into root, package path and file. Example:
				// "/proj/src;com/foo;Bar.as" gives dir "/proj/src;com/foo", rootDir "/proj/src",
				// pkg "com/foo" and, with '/' as separator, root "com". The whole "com" tree is
				// then scanned.
				int idx = fileName.lastIndexOf(";");
				if (idx != -1) {
					String dir = fileName.substring(0, idx);
					int firstIndex = dir.indexOf(";");
					if(firstIndex != -1) {
						//get the getRootDirectory and the package name before the classname comes
						String rootDir = dir.substring(0, firstIndex);
						String pkg = dir.substring(firstIndex+1);
						// check for '\' in the string --> if found get the first level directory
						int indexOfSeparator = pkg.indexOf(File.separator);
						String root = "";
						if (indexOfSeparator != -1) {
							root = pkg.substring(0, indexOfSeparator);
						} else {
							root = pkg.substring(0);
						}
						if(!root.equals("")) {
							//call the findMissingPackages
							findMissingPackages(root, rootDir, listOfVerifiedPackages);	
						}
					}
				}
			}
		}
	}
		
	/**
	 * Recursively scans rootDir/pkg: marks the dotted package as verified, records its source
	 * files as missed classes, then descends into each subdirectory accepted by
	 * directoryFilterImpl. Nothing happens if the path is not a directory.
	 */
	private void findMissingPackages(String pkg, String rootDir, Set<String> listOfVerifiedPackages) throws Exception{
		String dirName = "";
		File directory = null;
		String packageWithDots = "";
		//change package to contain '.'
		packageWithDots = pkg;
		// String.replace swaps every separator in one pass, so this loop body runs at most once.
		// Example: "com/foo" becomes "com.foo".
		while(packageWithDots.indexOf(File.separatorChar) != -1) {
			packageWithDots = packageWithDots.replace(File.separatorChar,'.'); 
		}
		listOfVerifiedPackages.add(packageWithDots);
		dirName = rootDir + File.separatorChar + pkg;
		directory = new File(dirName);
		boolean result = directory.isDirectory();
		if (result) {
			addMissingClasses(directory, packageWithDots);
			String[] listOfSubDirectories = directory.list(this.directoryFilterImpl);
			int count = listOfSubDirectories.length;
			for (int i=0; i< count; i++) {
				//call recursively to get all the necessary directories
				findMissingPackages(pkg + File.separatorChar + listOfSubDirectories[i], rootDir, listOfVerifiedPackages);
			}
		}
		
	}
	
	/**
	 * filterImpl lists the source files recorded as classes, and directoryFilterImpl lists the
	 * subdirectories to recurse into; their matching rules live in FileFilterImpl.
	 */
	private FileFilterImpl filterImpl = new FileFilterImpl(".as", ".mxml");
	private FileFilterImpl directoryFilterImpl = new FileFilterImpl(".as", ".mxml", true);
	
	/**
	 * Each listed file, minus its last extension, becomes a QName in the package, unless it is
	 * already a loaded class or already missed. Example: "Bar.mxml" in /proj/src/com/foo gives
	 * QName("com.foo", "Bar") with path "/proj/src/com/foo;Bar.mxml". getLines turns that path
	 * back into a file by replacing ';'.
	 */
	private void addMissingClasses(File directory, String packageName) throws Exception {
		String[] listOfFiles = directory.list(this.filterImpl);	
		HashMap<QName, String> missedclassesToFiles = null;
		QName fullyQualifiedName;
		String fileNameForMissedClass;
		
		int count = listOfFiles.length;
		for (int i=0; i< count; i++) {
			//remove the .as or .mxml
			String className = listOfFiles[i];
			int dotIndex = className.lastIndexOf(".");
			if(dotIndex != -1) {
				className = className.substring(0, dotIndex);
			}
			// The package's missed map is created even if every file is then skipped, so a package
			// can end up with an empty map and a missed count of zero.
			missedclassesToFiles = (HashMap<QName, String>)packageToMissedClassesAndFiles.get(packageName);
			if (missedclassesToFiles == null) {
				missedclassesToFiles = new HashMap<QName, String>();
				packageToMissedClassesAndFiles.put(packageName, missedclassesToFiles);
			}
			//place it in the missedcalsses
			fullyQualifiedName = new QName(packageName, className);
			if (classNameToFile.containsKey(fullyQualifiedName)) {
				continue;
			}
			if (missedclassesToFiles.containsKey(fullyQualifiedName)) {
				continue;
			}
			// The ';' joining directory and file name matches the separator convention that
			// getLines and playerDisconnected split on.
			fileNameForMissedClass = directory.getAbsolutePath()+ ";" + listOfFiles[i];
			missedclassesToFiles.put(fullyQualifiedName, fileNameForMissedClass);
				
			//packageToClassNames
			Set<QName> classNames = packageToClassNames.get(packageName);
			if (classNames == null) {
				classNames = new HashSet<QName>();
				packageToClassNames.put(packageName, classNames);
			}
		}
	}
	
	/**
	 * The report carries the raw maps, the player version and the level; the per-package totals
	 * are not part of it.
	 */
	public CodeCoverageReport getReport() {
		CodeCoverageReport report =  new CodeCoverageReport();
		report.setClassNameToFile(classNameToFile);
		report.setFileToClassName(fileToClassName);
		report.setFileToDebugLines(fileToDebugLines);
		report.setFileToExecutedLines(fileToExecutedLines);
		report.setPackageToClassNames(packageToClassNames);
		report.setPlayerMajorVersion(playerMajorVersion);
		report.setPackageToMissedClassesAndFiles(packageToMissedClassesAndFiles);
		report.setClassNameToExecutedMethods(classNameToExecutedMethods);
		report.setClassNameToMethods(classNameToMethods);
		report.setLevel(level);
		return report;
	}

	/**
	 * Totals are recomputed first, then one PackageInfo is built per package key. Packages known
	 * only from the source scan get 0% because no totals exist for them.
	 */
	public Set<PackageInfo> getPackages() {
		// Set packageInfo
		calculatePackageCoverage();
		Iterator<String> iterator = packageToClassNames.keySet().iterator();
		Set<PackageInfo> result = new HashSet<PackageInfo>();
		PackageInfo packageInfo;
		while (iterator.hasNext()) {
			String packageName = iterator.next();
			packageInfo = new PackageInfo(packageName, getPackageCodeCoverage(packageName));
			packageInfo.setMethodCoveragePercentage(getPackageMethodCoverage(packageName));
			
			Map<QName, String> missedclassesToFiles = packageToMissedClassesAndFiles.get(packageName);
			if (missedclassesToFiles != null) {
				packageInfo.setNoOfMissedClasses(missedclassesToFiles.size());
			} 
			result.add(packageInfo);
		}
		
		return result;
	}

	/**
	 * Sums the per-file totals into the per-package maps, afresh on each call. Each file is
	 * counted through the class that fileToClassName maps it to.
	 */
	private void calculatePackageCoverage() {
		// Clearing first keeps repeated calls from adding the same files' counts twice.
		packageToExecutedLines.clear();
		packageToDebugLines.clear();
		packageToAvailableMethods.clear();
		packageToExecutedMethods.clear();
		Iterator<String> fileIterator= fileToDebugLines.keySet().iterator();
		String fileName;
		Integer packageExecutedLines;
		Map<Integer, Integer> executedLines;
		QName qname;
		Integer packageDebugLines;
		Set<Integer> debugLines;
		// Only files with debug lines are visited, so executed lines recorded for files without
		// debug lines never reach the package totals.
		while (fileIterator.hasNext()) {
			fileName = fileIterator.next();
			qname = fileToClassName.get(fileName);
			String packageName = qname.getNamespaceURI();
			if (level <= 0) {
				packageExecutedLines = packageToExecutedLines.get(packageName);
				executedLines = fileToExecutedLines.get(fileName);
				
				if (executedLines != null) {
					if (packageExecutedLines != null) {
						packageToExecutedLines.put(packageName, new Integer(packageExecutedLines.intValue() + executedLines.size()));
					} else {
						packageToExecutedLines.put(packageName, new Integer(executedLines.size()));
					}
				}
				packageDebugLines = packageToDebugLines.get(packageName);
				debugLines = fileToDebugLines.get(fileName);
				if (debugLines != null) {
					if (packageDebugLines != null) {
						packageToDebugLines.put(packageName, new Integer(packageDebugLines.intValue() + debugLines.size()));
					} else {
						packageToDebugLines.put(packageName, new Integer(debugLines.size()));
					}
				}
			}
			
			// At level 0, both this block and the line block above run, so line and method totals
			// are built in the same pass.
			if (level >= 0) {
				Integer availableMethodCount = packageToAvailableMethods.get(packageName);
				Set<String> availableMethods = classNameToMethods.get(qname);
				if (availableMethods != null) {
					if (availableMethodCount != null) {
						packageToAvailableMethods.put(packageName, new Integer(availableMethodCount.intValue() + availableMethods.size()));
					} else {
						packageToAvailableMethods.put(packageName, new Integer(availableMethods.size()));
					}
				}
				Integer executedMethodCount = packageToExecutedMethods.get(packageName);
				Set<String> executedMethods = classNameToExecutedMethods.get(qname);
				if (executedMethods != null) {
					if (executedMethodCount != null) {
						packageToExecutedMethods.put(packageName, new Integer(executedMethodCount.intValue() + executedMethods.size()));
					} else {
						packageToExecutedMethods.put(packageName, new Integer(executedMethods.size()));
					}
				}
			}
			}
		}
		
	/**
	 * Line coverage rounded to a whole percent. Example: 7 executed of 9 debug lines gives 7/9*100
	 * = 77.78, rounded to 78. Returns 0 when level > 0 or no executed lines were summed.
	 */
	private int getPackageCodeCoverage(String packageName) {
		int result = 0;
		
		if (level <= 0) {
			Integer executedLines = packageToExecutedLines.get(packageName);
			Integer debugLines = packageToDebugLines.get(packageName);
			if (executedLines != null) {
				result = Math.round((float)(executedLines.intValue()) / debugLines.intValue() * 100f);
			}
		}
		
		return result;
	}
	
	/**
	 * Method coverage rounded the same way. Example: 3 executed of 8 available gives 37.5, and
	 * Math.round rounds that up to 38. Returns 0 when level < 0 or nothing executed.
	 */
	private int getPackageMethodCoverage(String packageName) {
		int result = 0;
		if (level >= 0) {
			Integer executedMethods = packageToExecutedMethods.get(packageName);
			Integer availableMethods = packageToAvailableMethods.get(packageName);
			if (executedMethods != null) {
				result = Math.round((float)(executedMethods.intValue()) / availableMethods.intValue() * 100f);
			}
		}
		
		return result;
	}

	/**
	 * Builds a ClassInfo for each loaded class of the package, then appends the package's missed
	 * classes.
	 */
	public Set<ClassInfo> getClasses(String packageName) {
		Set<QName> classes = packageToClassNames.get(packageName);
		Iterator<QName> iterator = classes.iterator();
		Set<ClassInfo> result = new HashSet<ClassInfo>();
		QName qname;
		while (iterator.hasNext()) {
			qname = iterator.next();
			result.add(getClassCodeCoverage(qname));
		}
		getMissedClass(packageName, result);
		return result;
	}

	/**
	 * Missed classes get 0% and the "ui.ClassView.10" text in place of every count, along with the
	 * source path from the scan so their lines can still be shown.
	 */
	private void getMissedClass(String packageName, Set<ClassInfo> result) {
		HashMap<QName, String> missedclassesToFiles = (HashMap<QName, String>)packageToMissedClassesAndFiles.get(packageName);
		if (missedclassesToFiles != null) {
			Iterator<QName> iterator= missedclassesToFiles.keySet().iterator();
			ClassInfo classInfo;
			QName qname;
			String fileName;
			while (iterator.hasNext()) {
				qname = iterator.next();
				fileName = missedclassesToFiles.get(qname);
				classInfo = new ClassInfo(qname,0);
				classInfo.setTotalDebugLines(Messages.get("ui.ClassView.10"));
				classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.10"));
				classInfo.setAvailableMethodsCount(Messages.get("ui.ClassView.10"));
				classInfo.setExecutedMethodsCount(Messages.get("ui.ClassView.10")); 
				classInfo.setFileName(fileName);
				result.add(classInfo);
			}
		}
	}

	/**
	 * Percentage is distinct executed lines over debug lines of the class's file, computed only in
	 * line mode. Example: 5 of 20 gives 25. Counts go in as strings, with the "ui.ClassView.5"
	 * text wherever a number does not apply.
	 */
	private ClassInfo getClassCodeCoverage(QName qname) {
		String fileName = classNameToFile.get(qname);
		Map<Integer, Integer> executedLines = null;
		Set<Integer> debugLines = fileToDebugLines.get(fileName);
		int result = 0;
		if (level <= 0) {
			executedLines = fileToExecutedLines.get(fileName);
			if (executedLines != null && debugLines != null) {
				result = Math
					.round((float)((executedLines.size())) / (debugLines.size())
							* 100);
			}
		}
		ClassInfo classInfo = new ClassInfo(qname, result);
		// With debug lines known, a missing executed map in line mode means nothing ran, so "0" is
		// shown rather than the placeholder text.
		if (debugLines != null) {
			classInfo.setTotalDebugLines(String.valueOf(debugLines.size()));
			if (level <= 0) {
				if (executedLines != null) {
					classInfo.setTotalExecutedLines(String
							.valueOf(executedLines.size()));
				} else {
					classInfo.setTotalExecutedLines("0");
				}
			} else {
				classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.5"));
			}
		} else {
			classInfo.setTotalDebugLines(Messages.get("ui.ClassView.5"));
			if (level <= 0) {
				if (executedLines != null) {
					classInfo.setTotalExecutedLines(String
							.valueOf(executedLines.size()));
				} else {
					classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.5"));
				}
			} else {
				classInfo.setTotalExecutedLines(Messages.get("ui.ClassView.5"));
			}
		}
		classInfo.setFileName(fileName);
		// The method percentage is set only when the class has available methods and at least one
		// executed. Example: 2 of 3 gives 66.67, rounded to 67.
		if (level >= 0) {
			Set<String> availableMethods = classNameToMethods.get(qname);
			Set<String> executedMethods = classNameToExecutedMethods.get(qname);
			classInfo.setAvailableMethods(availableMethods);
			classInfo.setAvailableMethodsCount(String.valueOf(availableMethods.size()));
			classInfo.setExecutedMethods(executedMethods);
			if (availableMethods != null && availableMethods.size() > 0) {
				if (executedMethods != null) {
					classInfo.setExecutedMethodsCount(String.valueOf(executedMethods.size())); 
					classInfo.setMethodCoveragePercentage(Math.round((float)executedMethods.size() / availableMethods.size() * 100));
				} else {
					classInfo.setExecutedMethodsCount("0");
				}
			} else {
				classInfo.setAvailableMethodsCount(Messages.get("ui.ClassView.5"));
				if (executedMethods != null) {
					classInfo.setExecutedMethodsCount(String
							.valueOf(executedMethods.size())); 	
				} else {
					classInfo.setExecutedMethodsCount(Messages.get("ui.ClassView.5"));
				}
			}
		} else {
			classInfo.setAvailableMethodsCount(Messages.get("ui.ClassView.5"));
			classInfo.setExecutedMethodsCount(Messages.get("ui.ClassView.5")); 
		}
		return classInfo;
	}

	/**
	 * Reads the class's source line by line, numbering from 1, and marks each line as debug and
	 * executed with its hit count. The path comes from replacing ';' with the separator, e.g.
	 * "/proj/src;com/foo;Bar.as" becomes "/proj/src/com/foo/Bar.as". A read error is printed and
	 * the lines read so far are returned.
	 */
	public List<LineInfo> getLines(QName qname) {
		List<LineInfo> result = new ArrayList<LineInfo>();
		String fileName = classNameToFile.get(qname);
		if(fileName != null) {
			File file = new File(fileName.replace(';', File.separatorChar));
			Set<Integer> debugLines = fileToDebugLines.get(fileName);
			Map<Integer, Integer> executedLines = fileToExecutedLines.get(fileName);
			if (file.exists()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					String src = reader.readLine();
					int lineNumber = 1;
					LineInfo lineInfo;
					boolean debug;
					boolean executed;
					int lineExecutionCount;
					while (src != null) {
						Integer lineNumberInteger = new Integer(lineNumber);
						debug = false;
						executed = false;
						lineExecutionCount = 0;
						// Debug and executed markers apply only in line mode; otherwise every line
						// is returned unmarked with a count of 0.
						if (debugLines != null && level <= 0) {
							debug = debugLines.contains(lineNumberInteger);
							if (executedLines != null) {
								executed = executedLines.containsKey(lineNumberInteger);
								if(executed){
									lineExecutionCount = (executedLines.get(lineNumberInteger)).intValue();
								}
							}
						}
						lineInfo = new LineInfo(src, debug, executed);
						lineInfo.setLineExecutionCount(lineExecutionCount);
						result.add(lineInfo);
						src = reader.readLine();
						lineNumber++;
					}
				} catch(IOException ioException) {
					ioException.printStackTrace(System.err);
				} catch(Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
		} else {
			//missedclass
			String packageName = qname.getNamespaceURI();
			HashMap<QName, String> missedclassesToFiles = (HashMap<QName, String>)packageToMissedClassesAndFiles.get(packageName);
			if (missedclassesToFiles != null) {
				String missedFileName = missedclassesToFiles.get(qname);
				if (missedFileName != null) {
					File file = new File(missedFileName.replace(';', File.separatorChar));
					if (file.exists()) {
						try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
							String src = reader.readLine();
							LineInfo lineInfo;
							while (src != null) {
								lineInfo = new LineInfo(src, false, false);
								result.add(lineInfo);
								src = reader.readLine();
							}
						} catch(IOException ioException) {
							ioException.printStackTrace(System.err);
						} catch(Exception ex) {
							ex.printStackTrace(System.err);
						}
					}
				}				
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.flash.codecoverage.TraceListener#trace(java.lang.String,
	 *      int)
	 */
	public void trace(String fileName, int lineNumber) {
		// Counts hits per line: the first hit stores 1 and each later hit adds one. A TreeMap
		// keeps the lines in ascending order. Example: three calls with ("A", 12) leave {12=3} for
		// "A".
		if (fileName == null) {
			return;
		}
		Map<Integer, Integer> executedLines;
		Integer lineExecutionCounter;
		Integer keyLineNumber;
		executedLines = fileToExecutedLines.get(fileName);
		lineExecutionCounter = new Integer(1);
		keyLineNumber = new Integer(lineNumber);
		if (executedLines == null) {
			executedLines = new TreeMap<Integer, Integer>();
			fileToExecutedLines.put(fileName, executedLines);
		} else if (executedLines.containsKey(keyLineNumber)) {
			lineExecutionCounter = executedLines.get(keyLineNumber);
			if (lineExecutionCounter != null) {
				lineExecutionCounter = new Integer(lineExecutionCounter.intValue() + 1);
			} else {
				lineExecutionCounter = new Integer(1);
			}
			
		}
		// Runs on every path, including the first hit in a freshly created map.
		executedLines.put(keyLineNumber, lineExecutionCounter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.flash.codecoverage.TraceListener#trace(java.lang.String)
	 */
	public void trace(String methodName) {
		// Splits a traced name into package, class and method. "com.foo::Bar/baz" gives
		// ("com.foo", "Bar", "baz"); "$/" works like "/", marking a static method. With no
		// separator, as in "com.foo::Bar", the call is a constructor named after its class. If the
		// "::" comes after the separator, the package is empty and the class is the text before
		// the separator.
		if (methodName == null) {
			return;
		}
		String pkgName = "";
		String className = "";
		int idxPkg = methodName.indexOf("::");
		boolean constructor = false;
		if (idxPkg != -1) {
			pkgName = methodName.substring(0, idxPkg);
			int staticMethodIndex = methodName.indexOf("$/");
			if (staticMethodIndex != -1) {
				if (staticMethodIndex > idxPkg) {
					className = methodName.substring(idxPkg + 2,
							staticMethodIndex);
					methodName = methodName.substring(staticMethodIndex + 2);
				} else {
					className = methodName.substring(0,
							staticMethodIndex);
					methodName = methodName.substring(staticMethodIndex + 2);
					pkgName = "";
				}
			} else {
				int methodIndex = methodName.indexOf("/");
				if (methodIndex != -1) {
					if (methodIndex > idxPkg) {
						className = methodName.substring(idxPkg + 2,
								methodIndex);
						methodName = methodName.substring(methodIndex + 1);
					} else {
						className = methodName.substring(0,
								methodIndex);
						methodName = methodName.substring(methodIndex + 1);
						pkgName = "";
					}
				} else {
					className = methodName.substring(idxPkg + 2);
					methodName = className;
					constructor = true;
				}
			}
		} else {
			int staticMethodIndex = methodName.indexOf("$/");
			if (staticMethodIndex != -1) {
				className = methodName.substring(0,	staticMethodIndex);
				methodName = methodName.substring(staticMethodIndex + 2);
			} else {
				int methodIndex = methodName.indexOf("/");
				if (methodIndex != -1) {
					className = methodName.substring(0, methodIndex);
					methodName = methodName.substring(methodIndex + 1);
				} else {
					className = methodName;
					methodName = className;
					constructor = true;
				}
			}
		}
		if (methodName.indexOf(" http://www.adobe.com/2006/flex/mx/internal::") != -1) {
			methodName = methodName.replace("http://www.adobe.com/2006/flex/mx/internal::", "");
		}
		// Any namespace still in front of "::" is dropped, so "ns::qux" becomes "qux" and matches
		// the local parts that playerDisconnected collects as available methods.
		idxPkg = methodName.indexOf("::");
		if (idxPkg != -1) {
			methodName = methodName.substring(idxPkg + 2);
		}
		
		QName qname = new QName(pkgName, className);
		// Adding a traced constructor to the available methods keeps it inside the denominator of
		// the method percentage.
		if (constructor == true) {
			Set<String> methodNames = classNameToMethods.get(qname);
			if (methodNames == null) {
				methodNames = new HashSet<String>();
				classNameToMethods.put(qname, methodNames);
			}
			methodNames.add(methodName);
		}
		
		// fill coverage data
		Set<String> executedMethods = classNameToExecutedMethods.get(qname);
		if (executedMethods == null) {
			executedMethods = new HashSet<String>();
			classNameToExecutedMethods.put(qname, executedMethods);
		}
		executedMethods.add(methodName);
	}

	/**
	 * Updates the display with some new text.
	 * 
	 * @param text The new text to show.
	 */
	protected void updateDisplay(String text) {
		// Sets the client's status field and also writes the same text to the client's log.
		client.status = text;
		client.log(text);
	}

	public int getPlayerMajorVersion() {
		return playerMajorVersion;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		// Should be set before players disconnect, since playerDisconnected reads level to decide
		// whether to collect method names.
		this.level = level;
	}

	public Set<Integer> getExecutionLines(QName name) {
		// Returns the debug lines of the class's first recorded file, or null for a class with no
		// file or no debug lines.
		return fileToDebugLines.get(classNameToFile.get(name));
	}

	public Map<Integer, Integer> getExecutedLines(QName name) {
		// Returns line-number-to-hit-count pairs for the class's file, or null if nothing in it
		// was traced.
		return fileToExecutedLines.get(classNameToFile.get(name));
	}
}
