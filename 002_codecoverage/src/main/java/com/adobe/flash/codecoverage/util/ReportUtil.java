package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.Logger;
import com.adobe.flash.codecoverage.QName;
import com.adobe.flash.codecoverage.messages.GenericError;
import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.LineInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Class that holds utility functions for operation related to the
 * <code>CoverageReport</code> eg: exporting to XML
 */
public class ReportUtil {

	/**
	 * Must be set before saveAsXml or loadFromXml hits an error, since both log through it without
	 * a null check.
	 */
	private Logger logger;
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Saves the <code>CoverageReport</code> as XML into a compressed file.
	 * 
	 * @param saveFile File to save report into
	 * @param report Report to save
	 */
	public void saveAsXml(File saveFile, CodeCoverageReport report) throws Exception {
		// Kept outside the try so the finally block can close the stream even when a later step
		// throws.
		ZipOutputStream zout = null;
		try {
			zout = new ZipOutputStream( new FileOutputStream( saveFile ) );
			zout.setMethod(ZipOutputStream.DEFLATED);
			
			// The whole report goes into this single entry, so a reader must look it up by this
			// exact name.
			ZipEntry zipEntry = new ZipEntry("codeCoverageTopLevel.xml");
			
			zout.putNextEntry(zipEntry);
			
			
			StringBuilder strBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// The root element name is spelled as written here, and a parser expecting it must
			// match it exactly.
			strBuilder.append("<as_codecoverge level=\"");
			strBuilder.append(report.getLevel());
			strBuilder.append("\" playerVersion=\"");
			strBuilder.append(report.getPlayerMajorVersion());
			strBuilder.append("\" >\n");
			
			
			// Each section is written and flushed separately, so only one section's text is held
			// in memory at a time.
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// first the file to class name mappings
			strBuilder = new StringBuilder("<fileToClassName>");
			Map<String, QName> fileToClassName = report.getFileToClassName();
			
			Set<Map.Entry<String, QName>> entrySet = fileToClassName.entrySet();
			Iterator<Map.Entry<String, QName>> setIterator = entrySet.iterator();
			while (setIterator.hasNext()) {
				Map.Entry<String, QName> entry = setIterator.next();
				strBuilder.append("<entry file=\"");
				strBuilder.append(convertToEntity(entry.getKey()));
				strBuilder.append("\" pkg=\"");
				strBuilder.append(convertToEntity(entry.getValue().getNamespaceURI()));
				strBuilder.append("\" cls=\"");
				// convert to the character entities if it exist in the class name
				strBuilder.append(convertToEntity(entry.getValue().getLocalPart()));
				strBuilder.append("\" />");
			}
			
			// Clearing the references lets the section's data be collected before the next section
			// is built.
			setIterator = null;
			entrySet = null;
			fileToClassName = null;
			
			strBuilder.append("</fileToClassName>\n");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// now the fileToDebugLines
			strBuilder = new StringBuilder("<fileToDebugLines>");
			Map<String, Set<Integer>> fileToDebugLines = report.getFileToDebugLines();
			
			Set<Map.Entry<String, Set<Integer>>> debugLineEntrySet = fileToDebugLines.entrySet();
			Iterator<Map.Entry<String, Set<Integer>>> debugLineEntrySetIterator = debugLineEntrySet.iterator();
			
			while (debugLineEntrySetIterator.hasNext()) {
				Map.Entry<String, Set<Integer>> entry = debugLineEntrySetIterator.next();
				strBuilder.append("<entry file=\"");
				strBuilder.append(convertToEntity(entry.getKey()));
				strBuilder.append("\" >\n");
				
				Set<Integer> debugLines = entry.getValue();
				Iterator<Integer> debugLinesIterator = debugLines.iterator();
				while (debugLinesIterator.hasNext()) {
					strBuilder.append("<dl ln=\"");
					strBuilder.append(debugLinesIterator.next());
					strBuilder.append("\" />");
				}
				
				strBuilder.append("</entry>");
			}
			
			debugLineEntrySetIterator = null;
			debugLineEntrySet = null;
			fileToDebugLines = null;
			
			strBuilder.append("</fileToDebugLines>\n");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// now the fileToExecutedLines
			strBuilder = new StringBuilder("<fileToExecutedLines>");
			Map<String, Map<Integer, Integer>> fileToExecutedLines = report.getFileToExecutedLines();
			
			Set<Map.Entry<String, Map<Integer, Integer>>> fileToExecutedEntrySet = fileToExecutedLines.entrySet();
			Iterator<Map.Entry<String, Map<Integer, Integer>>> fileToExecutedEntrySetIterator = fileToExecutedEntrySet.iterator();
			
			while (fileToExecutedEntrySetIterator.hasNext()) {
				Map.Entry<String, Map<Integer, Integer>> entry = fileToExecutedEntrySetIterator.next();
				strBuilder.append("<entry file=\"");
				strBuilder.append(convertToEntity(entry.getKey()));
				strBuilder.append("\" >\n");
				
				// The cast assumes every value is a TreeMap, so lines come out in ascending order;
				// any other Map type throws ClassCastException and aborts the save.
				TreeMap<Integer, Integer> executedLines = (TreeMap<Integer, Integer>) entry.getValue();
				Set<Map.Entry<Integer, Integer>> executedLinesSet = executedLines.entrySet();
				Iterator<Map.Entry<Integer, Integer>> executedLinesItr = executedLinesSet.iterator();
				
				while (executedLinesItr.hasNext()) {
					Map.Entry<Integer, Integer> elEntry = executedLinesItr.next();
					
					strBuilder.append("<el ln=\"");
					strBuilder.append(elEntry.getKey());
					strBuilder.append("\" cnt=\"");
					strBuilder.append(elEntry.getValue());
					strBuilder.append("\" />");
				}
				
				strBuilder.append("</entry>");
			}
			
			fileToExecutedEntrySetIterator = null;
			fileToExecutedEntrySet = null;
			fileToExecutedLines = null;
			
			strBuilder.append("</fileToExecutedLines>\n");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// now the packageToClassNames
			strBuilder = new StringBuilder("<packageToClassNames>");
			Map<String, Set<QName>> packageToClassNames = report.getPackageToClassNames();
			
			Set<Map.Entry<String, Set<QName>>> packageToClassNamesSet = packageToClassNames.entrySet();
			Iterator<Map.Entry<String, Set<QName>>> packageToClassNamesSetIterator = packageToClassNamesSet.iterator();
			
			while (packageToClassNamesSetIterator.hasNext()) {
				Map.Entry<String, Set<QName>> entry = packageToClassNamesSetIterator.next();
				strBuilder.append("<entry pkg=\"");
				strBuilder.append(convertToEntity(entry.getKey()));
				strBuilder.append("\" >\n");
				
				Set<QName> classNames = entry.getValue();
				Iterator<QName> classNamesItr = classNames.iterator();
				
				while (classNamesItr.hasNext()) {
					QName qname = classNamesItr.next();
					
					strBuilder.append("<cls ns=\"");
					strBuilder.append(convertToEntity(qname.getNamespaceURI()));
					strBuilder.append("\" ");
					strBuilder.append("name=\"");
					// convert to the character entities if it exist in the class name
					strBuilder.append(convertToEntity(qname.getLocalPart()));
					strBuilder.append("\" />");
				}
				strBuilder.append("</entry>");
			}
			packageToClassNamesSetIterator = null;
			packageToClassNamesSet = null;
			packageToClassNames = null;
			
			strBuilder.append("</packageToClassNames>\n");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// now the classNameToFile
			strBuilder = new StringBuilder("<classNameToFile>");
			Map<QName, String> classNameToFile = report.getClassNameToFile();
			
			Set<Map.Entry<QName, String>> classNameToFileSet = classNameToFile.entrySet();
			Iterator<Map.Entry<QName, String>> classNameToFileSetIterator = classNameToFileSet.iterator();
			
			while (classNameToFileSetIterator.hasNext()) {
				Map.Entry<QName, String> entry = classNameToFileSetIterator.next();
				strBuilder.append("<entry file=\"");
				strBuilder.append(convertToEntity(entry.getValue()));
				strBuilder.append("\" pkg=\"");
				strBuilder.append(convertToEntity(entry.getKey().getNamespaceURI()));
				strBuilder.append("\" cls=\"");
				// convert to the character entities if it exist in the class name
				strBuilder.append(convertToEntity(entry.getKey().getLocalPart()));
				strBuilder.append("\" />");
			}
			
			classNameToFileSetIterator = null;
			classNameToFileSet = null;
			classNameToFile = null;
			
			strBuilder.append("</classNameToFile>\n");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// now the classNameToExecutedMethods
			strBuilder = new StringBuilder("<classNameToExecutedMethods>");
			Map<QName, Set<String>> classNameToMethods = report.getClassNameToExecutedMethods();
			
			Set<Map.Entry<QName, Set<String>>> classNameToMethodsSet = classNameToMethods.entrySet();
			Iterator<Map.Entry<QName, Set<String>>> classNameToMethodsSetIterator = classNameToMethodsSet.iterator();
			
			while (classNameToMethodsSetIterator.hasNext()) {
				Map.Entry<QName, Set<String>> entry = classNameToMethodsSetIterator.next();
				strBuilder.append("<entry pkg=\"");
				strBuilder.append(convertToEntity(entry.getKey().getNamespaceURI()));
				strBuilder.append("\" cls=\"");
				// convert to the character entities if it exist in the class name
				strBuilder.append(convertToEntity(entry.getKey().getLocalPart()));
				strBuilder.append("\" >\n");
				
				Iterator<String> methodItr = entry.getValue().iterator();
				while (methodItr.hasNext()) {
					strBuilder.append("<mtd name=\"");
					strBuilder.append(convertToEntity(methodItr.next()));
					strBuilder.append("\" />");
				}
				strBuilder.append("</entry>\n");
			}
			
			classNameToMethodsSetIterator = null;
			classNameToMethodsSet = null;
			// This repeats the line above, so classNameToMethods stays referenced; the variables
			// are reused for the next section.
			classNameToMethodsSet = null;
			
			strBuilder.append("</classNameToExecutedMethods>");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			// now the classNameToMethods
			strBuilder = new StringBuilder("<classNameToMethods>");
			// The executed-methods variables are reused here, so this section must stay after the
			// one above.
			classNameToMethods = report.getClassNameToMethods();
			
			classNameToMethodsSet = classNameToMethods.entrySet();
			classNameToMethodsSetIterator = classNameToMethodsSet.iterator();
			
			while (classNameToMethodsSetIterator.hasNext()) {
				Map.Entry<QName, Set<String>> entry = classNameToMethodsSetIterator.next();
				strBuilder.append("<entry pkg=\"");
				strBuilder.append(convertToEntity(entry.getKey().getNamespaceURI()));
				strBuilder.append("\" cls=\"");
				// convert to the character entities if it exist in the class name
				strBuilder.append(convertToEntity(entry.getKey().getLocalPart()));
				strBuilder.append("\" >\n");
				
				Iterator<String> methodItr = entry.getValue().iterator();
				while (methodItr.hasNext()) {
					strBuilder.append("<mtd name=\"");
					strBuilder.append(convertToEntity(methodItr.next()));
					strBuilder.append("\" />");
				}
				strBuilder.append("</entry>\n");
			}
			
			classNameToMethodsSetIterator = null;
			classNameToMethodsSet = null;
			classNameToMethodsSet = null;
			
			strBuilder.append("</classNameToMethods>\n");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			
			
			// now the packageToMissedClassesAndFiles
			strBuilder = new StringBuilder("<packageToMissedClassesAndFiles>");
			Map<String, Map<QName, String>> packageToMissedClassesAndFiles = report.getPackageToMissedClassesAndFiles();
			
			Set<Map.Entry<String, Map<QName, String>>> packageToMissedClassesAndFilesSet = packageToMissedClassesAndFiles.entrySet();
			Iterator<Map.Entry<String, Map<QName, String>>> packageToMissedClassesAndFilesSetIterator = packageToMissedClassesAndFilesSet.iterator();
			
			while (packageToMissedClassesAndFilesSetIterator.hasNext()) {
				Map.Entry<String, Map<QName, String>> entry = packageToMissedClassesAndFilesSetIterator.next();
				strBuilder.append("<entry pkg=\"");
				strBuilder.append(convertToEntity(entry.getKey()));
				strBuilder.append("\" >\n");
				
				// The cast requires every value to be a HashMap; any other Map type aborts the
				// save with ClassCastException.
				HashMap<QName, String> missedClassesFiles = (HashMap<QName, String>)entry.getValue();
				Set<Map.Entry<QName, String>> missedClassesFilesSet = missedClassesFiles.entrySet();
				Iterator<Map.Entry<QName, String>> missedClassesFilesSetItr = missedClassesFilesSet.iterator();
				
				while (missedClassesFilesSetItr.hasNext()) {
					Map.Entry<QName, String> elEntry = missedClassesFilesSetItr.next();
					
					strBuilder.append("<miss pkg=\"");
					strBuilder.append(convertToEntity(elEntry.getKey().getNamespaceURI()));
					strBuilder.append("\" cls=\"");
					// convert to the character entities if it exist in the class name
					strBuilder.append(convertToEntity(elEntry.getKey().getLocalPart()));
					strBuilder.append("\" file=\"");
					strBuilder.append(convertToEntity(elEntry.getValue()));
					strBuilder.append("\" />");
				}
				
				strBuilder.append("</entry>\n");
			}
			
			packageToMissedClassesAndFilesSetIterator = null;
			packageToMissedClassesAndFilesSet = null;
			packageToMissedClassesAndFiles = null;
			
			strBuilder.append("</packageToMissedClassesAndFiles>\n");
			// The root element is closed only in this last write, so any section added after it
			// would fall outside the document.
			strBuilder.append("</as_codecoverge>");
			zout.write(strBuilder.toString().getBytes("UTF-8"));
			zout.flush();
			zout.closeEntry();
		} catch (Exception e) {
			// The error is logged and rethrown, so callers still see the failure, and the finally
			// block still closes the partial file.
			logger.log(new GenericError(e));
			throw e;
		} finally{
			if (zout != null) {
			    	zout.close();
			}
		}
	}
	
	/**
	 * Loads <code>CoverageReport</code> from XML file.
	 * 
	 * @param file File to load report from
	 * @return Loaded <code>CoverageReport</code> object, or null if loading failed
	 */
	public CodeCoverageReport loadFromXml(File file){
		// Stays null when parsing fails, which callers must treat as a failed load.
		CodeCoverageReport report = null;
		try {
			try {
				ReportParser reportParser = new ReportParser();
				report = reportParser.parseReport(file);
			} catch (Exception e) {
				logger.log(new GenericError(e));
			}
		} catch (Throwable t) {
			// any further failure, including while logging, is ignored
		}
		return report;
	}
	
	/**
	 * Saves the XML report into the destination file, and the report
	 * sources, file by file, into a second compressed file next to it.
	 * 
	 * @param dstFile Destination XML file
	 * @param report Report to save
	 * @param connectionListener Listener holding all needed data
	 * @throws Exception
	 */
	public void saveCompressed(File dstFile, CodeCoverageReport report, ConnectionListener connectionListener) throws Exception {
		// The XML is written first; if it fails, no sources file is created.
		saveAsXml( dstFile, report );		
		// Dropped here so the report can be collected while the sources are written.
		report = null;
		String srcFileDest = dstFile.getAbsolutePath();		
		String suffix = Messages.get("ui.MonitorView.fileExtensionSources");
		
		// Replaces the extension, e.g. "/tmp/run.xml" becomes "/tmp/run" plus the suffix; with no
		// dot the suffix is appended to the path.
		int indexOfDot = srcFileDest.lastIndexOf('.');
		
		if (indexOfDot != -1) {
			srcFileDest = srcFileDest.substring(0, indexOfDot) + suffix;
		} else {
			srcFileDest = srcFileDest + suffix;
		}
		
		// Sources
		Set<PackageInfo> set = connectionListener.getPackages();
		
		// When no packages are known, no sources file is written at all.
		if (set != null) {
			ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(srcFileDest));
			zout.setMethod(ZipOutputStream.DEFLATED);
			
			Iterator<PackageInfo> iter = set.iterator();
			while (iter.hasNext()) {
				PackageInfo pInfo = iter.next();
				
				Set<ClassInfo> classesData = connectionListener.getClasses(pInfo.getName());
				
				if (classesData != null) {
					Iterator<ClassInfo> classesIter = classesData.iterator();
					
					while (classesIter.hasNext()) {
						ClassInfo cInfo = classesIter.next();
						
						String entryFileName = cInfo.getFileName();
						
						// No filename - nothing to save
						if (entryFileName == null) {
							continue;
						}
						
						// getNamespaceURI() is called without a null check, so a null namespace
						// would throw here.
						if ((cInfo.getQName() == null) || (cInfo.getQName().getNamespaceURI().indexOf("$") != -1)) {
							// skip classes without a name or with '$' in their namespace
							continue;
						}
						
						List<LineInfo> linesData = connectionListener.getLines(cInfo.getQName());
						// Collapses double ';' separators
						String tempFileName = entryFileName.replaceAll(";;", ";");
						int indexSemiColon = tempFileName.indexOf(";");
						
						// Everything up to the first ';' is dropped and the next ';' becomes a
						// path separator, e.g. "a;dir;File.as" becomes "dir" + separator +
						// "File.as".
						if (indexSemiColon != -1) {
							tempFileName = tempFileName.substring(indexSemiColon + 1);
							indexSemiColon = tempFileName.indexOf(";");
							
							if (indexSemiColon != -1) {
								tempFileName = tempFileName.substring(0, indexSemiColon) + File.separator + tempFileName.substring(indexSemiColon + 1);
							}
						}
						
						if (linesData != null) {
							// Create zip entry
							ZipEntry zipEntry = new ZipEntry(tempFileName);
							
							try {
								// A name already added makes putNextEntry throw ZipException; that
								// class is skipped and the earlier entry is kept.
								zout.putNextEntry(zipEntry);
							} catch (ZipException zEx) {
								// skip entries that cannot be added, e.g. duplicates
								continue;
							}

							StringBuilder sbText = new StringBuilder();
							
							// Append lines of source code
							for (int ix = 0 ; ix < linesData.size(); ix++) {
								LineInfo lineInfo = linesData.get(ix);
								// Each line ends in "\n" whatever the platform; bytes use the
								// default charset.
								sbText.append(lineInfo.getSrcWithoutReplace());
								sbText.append("\n");
							}
							
							byte[] sourceBytes = sbText.toString().getBytes();
							// Write zip entry
							zout.write(sourceBytes, 0, sourceBytes.length);
							// Close zip entry
							zout.closeEntry();
						}
					}
				}
			}
			// Not in a finally block, so an exception while writing sources leaves this stream
			// open.
			zout.close();
		}
	}
	
	/**
	 * Exports the table data in CSV format
	 * 
	 * @param fileToSave File to save the table data
	 * @param dataList The table data to be put in the file
	 * @param headerTxt The header data to be put in the file
	 * @throws Exception
	 */		
	public void exportTableDataForFileExport(File fileToSave, List<Object[]> dataList, String[] headerTxt) throws Exception{
		PrintWriter pw = null;
		try {
			pw = new PrintWriter( fileToSave );
			// Each header string is written on its own line, not joined with commas.
			for( int ix = 0 ; ix < headerTxt.length; ix++ ) {
				pw.println(headerTxt[ix]);
			}
			Iterator<Object[]> j =  dataList.iterator();
			while(j.hasNext()){
				Object[] text = j.next();
				for( int k = 0 ; k < text.length; k++ ) {
					// Values are neither quoted nor escaped, so a comma inside a value shifts the
					// columns; a null cell throws. An empty row writes no line break.
					pw.print(text[k].toString());
					if (k < text.length - 1) {
						pw.print(","); // put "," as delimiter
					} else {
						pw.println(); // new line
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}	
	
	/**
	 * Converts special characters in the string to XML entities.
	 * For eg: < to &lt;; null is written as "null".
	 * 
	 * @param input String to operate on
	 * @return String after operation
	 */
	
	private String convertToEntity(String input) {
		// replaceAll takes regular expressions, but these characters have no special meaning there,
		// so they match literally. '&' goes first, so the entities below stay as they are.
		String output = String.valueOf(input).replaceAll("&", "&amp;");
		output = output.replaceAll("<", "&lt;");
		output = output.replaceAll(">", "&gt;");
		output = output.replaceAll("\"", "&quot;");
		
		return output;
	}
}
