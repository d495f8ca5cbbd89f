/*
 * Reads a zipped code coverage report by streaming its "codeCoverageTopLevel.xml" entry through a
 * SAX parser, with this class as the handler, and builds a CodeCoverageReport from it.
 * startDocument creates the report. startElement opens one of eight section maps and sets its
 * flag; each entry element then picks a key and a working collection that its child elements (dl,
 * el, cls, mtd) fill. endElement files the working collection under its key and, when a section
 * closes, hands the whole map to the report and clears the flag. All parse state lives in instance
 * fields, so one instance can parse only one report at a time.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.QName;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportParser extends DefaultHandler
{
	/**
	 * Created by startDocument, filled section by section in endElement, and returned by
	 * parseReport.
	 */
	CodeCoverageReport report = null;

	/**
	 * Key of the open entry in sections keyed by file or package name; set in startElement and
	 * used again in endElement to file the working collection.
	 */
	private String keyVal = null;

	/**
	 * Class-name key of the open entry in sections keyed by class; each miss element also
	 * overwrites it.
	 */
	private QName keyObj = null;
	/**
	 * Working collections for the open entry, each taken from its section map or newly created
	 * when the entry starts, and set back to null when it ends.
	 */
	private Set<Integer> debugLines = null;
	private Map<Integer,Integer> executedLines = null;
	private Set<QName> classNames = null;
	private Set<String> methods = null;
	private Map<QName,String> missedClasses = null;

	/**
	 * Element and section names the handler reacts to; matching ignores case, and any other
	 * element is passed over.
	 */
	private final String AS_CODECOVERAGE = "as_codecoverge";
	private final String FILE_TO_CLASSNAME = "fileToClassName";
	private final String FILE_TO_DEBUG_LINES = "fileToDebugLines";
	private final String FILE_TO_EXECUTED_LINES = "fileToExecutedLines";
	private final String PACKAGE_TO_CLASSNAMES = "packageToClassNames";
	private final String CLASSNAMES_TO_FILE = "classNameToFile";
	private final String CLASSNAMES_TO_EXECUTED_METHODS = "classNameToExecutedMethods";
	private final String CLASSNAMES_TO_METHODS = "classNameToMethods";
	private final String PACKAGE_TO_MISSED_CLASSES = "packageToMissedClassesAndFiles";
	private final String ENTRY = "entry";
	private final String DEBUG_LINE = "dl";
	private final String EXECUTED_LINE = "el";
	private final String CLASS = "cls";
	private final String METHOD = "mtd";
	private final String MISS = "miss";

	/**
	 * One flag is set while inside each section. In startElement and endElement, entry handling
	 * checks the flags in this order, so the first set flag decides where an entry goes.
	 */
	private boolean isFileToClassName;
	private boolean isFileToDebugLines;
	private boolean isFileToExecutedLines;
	private boolean isPackageToClassNames;
	private boolean isClassNamesToFile;
	private boolean isClassNamesToExecutedMethods;
	private boolean isClassNamesToMethods;
	private boolean isPackageToMissedClasses;
	/**
	 * True between an entry's start and end; dl, el, cls and mtd are only recorded while it is
	 * set.
	 */
	private boolean isEntry;

	/**
	 * Each section map is created afresh when its section opens, so a repeated section starts
	 * again from an empty map.
	 */
	private Map<String,QName> fileToClassName;
	private Map<String,Set<Integer>> fileToDebugLines;
	private Map<String,Map<Integer,Integer>> fileToExecutedLines;
	private Map<String,Set<QName>> packageToClassNames;
	private Map<QName,String> classNameToFile;
	private Map<String,Map<QName,String>> packageToMissedClassesAndFiles;
	private Map<QName,Set<String>> classNameToExecutedMethods;
	private Map<QName,Set<String>> classNameToMethods;
	
    /**
     * Returns the filled report, or null if opening the zip, finding the entry or parsing fails.
     */
    public CodeCoverageReport parseReport(File fileObj) throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
		ZipFile compressedSourcesFile = null;
        try {
        	try {
				  // the report is read from a user-supplied file, so external entities are not resolved
				  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				  // This feature name is specific to Xerces-based parsers; a factory that does not
				  // recognise it throws, and the method then returns null.
				  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				  SAXParser sp = factory.newSAXParser();
		    	  // A file that is not a valid zip throws here, leaving compressedSourcesFile
		    	  // null.
		    	  compressedSourcesFile = new ZipFile( fileObj );
				  ZipEntry entry = compressedSourcesFile.getEntry("codeCoverageTopLevel.xml");
				  // Passing this as the handler makes the parser call back into startDocument,
				  // startElement and endElement, which build report.
				  sp.parse( new BufferedInputStream(compressedSourcesFile.getInputStream(entry)), this);
        	} catch (Exception ex) {
        		// The trace is printed, then rethrown so the outer catch still discards the
        		// partial report.
        		ex.printStackTrace();
		  		throw ex;
        	}
        } catch (Throwable e) {
        	// a report that could not be read whole is no report
        	report = null;
        }
		// Closing sits outside the try, so it runs on both success and failure, and an error while
		// closing reaches the caller instead of becoming a null result.
		if( compressedSourcesFile != null) 
		{
			compressedSourcesFile.close();
		}
		return report;
    }

	@Override
	public void startDocument() throws SAXException
	{
		// Each parse starts from a new, empty report.
		report = new CodeCoverageReport();
	}

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException
    {
		   // A level or playerVersion that is not an integer makes parseInt throw, which ends the
		   // parse and makes parseReport return null.
		   if(qName.equalsIgnoreCase( AS_CODECOVERAGE ))
		   {
			   String val = attributes.getValue( "level" );
			   if (val != null)
			       report.setLevel( Integer.parseInt( val ) );

			   val = attributes.getValue( "playerVersion" );
			   if (val != null)
				   report.setPlayerMajorVersion( Integer.parseInt( val ) );
		   }
		   else if(qName.equalsIgnoreCase( FILE_TO_CLASSNAME ))
		   {
			   fileToClassName = new HashMap<String,QName>();
			   isFileToClassName = true;
		   }
		   else if(qName.equalsIgnoreCase( FILE_TO_DEBUG_LINES ))
		   {
			   fileToDebugLines = new HashMap<String,Set<Integer>>();
			   isFileToDebugLines = true;
		   }
		   else if(qName.equalsIgnoreCase( FILE_TO_EXECUTED_LINES ))
		   {
			   fileToExecutedLines = new HashMap<String,Map<Integer,Integer>>();
			   isFileToExecutedLines = true;
		   }
		   else if(qName.equalsIgnoreCase( PACKAGE_TO_CLASSNAMES ))
		   {
			   packageToClassNames = new HashMap<String,Set<QName>>();
			   isPackageToClassNames = true;
		   }
		   else if(qName.equalsIgnoreCase( CLASSNAMES_TO_FILE ))
		   {
			   classNameToFile = new HashMap<QName,String>();
			   isClassNamesToFile = true;
		   }
		   else if(qName.equalsIgnoreCase( CLASSNAMES_TO_EXECUTED_METHODS ))
		   {
			   classNameToExecutedMethods = new HashMap<QName,Set<String>>();
			   isClassNamesToExecutedMethods = true;
		   }
		   else if(qName.equalsIgnoreCase( CLASSNAMES_TO_METHODS ))
		   {
			   classNameToMethods = new HashMap<QName,Set<String>>();
			   isClassNamesToMethods = true;
		   }
		   else if(qName.equalsIgnoreCase( PACKAGE_TO_MISSED_CLASSES ))
		   {
		   	   packageToMissedClassesAndFiles = new HashMap<String,Map<QName,String>>();
			   isPackageToMissedClasses = true;
		   }
		   else if(qName.equalsIgnoreCase( ENTRY ))
		   {
					isEntry = true;
					if(isFileToClassName)
					{
						keyVal = attributes.getValue("file");
						// Class names are stored with "&lt;" and "&gt;" turned back into angle
						// brackets, e.g. "Vector.&lt;int&gt;" becomes "Vector.<int>".
						QName qname = new QName(attributes.getValue("pkg"),convertBackFromEntity(attributes.getValue("cls")));
						fileToClassName.put(keyVal,qname);
					}
					else if(isFileToDebugLines)
					{
						keyVal = attributes.getValue("file");
						debugLines = fileToDebugLines.get(keyVal);
						if(debugLines == null)
							debugLines = new HashSet<Integer>();
					}
					else if(isFileToExecutedLines)
					{
						keyVal = attributes.getValue("file");
						executedLines = fileToExecutedLines.get(keyVal);
						if(executedLines == null)
							executedLines = new TreeMap<Integer,Integer>();
					}
					else if(isPackageToClassNames)
					{
						keyVal = attributes.getValue("pkg");
						classNames = packageToClassNames.get(keyVal);
						if(classNames == null)
							classNames = new HashSet<QName>();
					}
					else if(isClassNamesToFile)
					{
						keyObj = new QName(attributes.getValue("pkg"),convertBackFromEntity(attributes.getValue("cls")));
						classNameToFile.put(keyObj,attributes.getValue("file"));
					}
					else if(isClassNamesToExecutedMethods)
					{
						keyObj = new QName(attributes.getValue("pkg"),convertBackFromEntity(attributes.getValue("cls")));
						methods = classNameToExecutedMethods.get(keyObj);
						if(methods == null)
							methods = new HashSet<String>();
					}
					else if(isClassNamesToMethods)
					{
						keyObj = new QName(attributes.getValue("pkg"),convertBackFromEntity(attributes.getValue("cls")));
						methods = classNameToMethods.get(keyObj);
						if(methods == null)
							methods = new HashSet<String>();
					}
					else if(isPackageToMissedClasses)
					{
						keyVal = attributes.getValue("pkg");
						missedClasses = packageToMissedClassesAndFiles.get(keyVal);
						if(missedClasses == null)
							missedClasses = new HashMap<QName,String>();
					}
		   }
		   else if(qName.equalsIgnoreCase( DEBUG_LINE ))
		   {
				if(isEntry && isFileToDebugLines)
				{
						// The Integer constructor parses the "ln" text, so a non-numeric value
						// throws and fails the whole parse.
						debugLines.add(new Integer(attributes.getValue("ln")));
				}
		   }
		   else if(qName.equalsIgnoreCase( EXECUTED_LINE ))
		   {
				if(isEntry && isFileToExecutedLines)
				{
					int line = Integer.parseInt(attributes.getValue("ln"));
					int count = Integer.parseInt(attributes.getValue("cnt"));
					// A line listed twice in one entry keeps its last count. For example, ln=7
					// cnt=2 followed by ln=7 cnt=5 leaves 7 mapped to 5.
					executedLines.put(new Integer(line),new Integer(count));
				}
		   }
		   else if(qName.equalsIgnoreCase( CLASS ))
		   {
                if(isPackageToClassNames && isEntry)
                {
					// Names here come from the "ns" and "name" attributes and are stored as
					// written, without the entity conversion used for "cls" attributes.
					classNames.add(new QName(attributes.getValue("ns"),attributes.getValue("name")));
                }
		   }
		   else if(qName.equalsIgnoreCase( METHOD ))
		   {
                  // Both method sections share the one methods working set, which the open entry
                  // decides the destination of.
                  if(isEntry && (isClassNamesToExecutedMethods || isClassNamesToMethods))
                  {
					  methods.add(convertBackFromEntity(attributes.getValue("name")));
                  }
		   }
		   else if(qName.equalsIgnoreCase( MISS ))
		   {
			   // Expects to sit inside an entry of the missed-classes section, the only place
			   // where missedClasses is non-null; it is not gated by isEntry or a section flag.
			   keyObj = new QName(attributes.getValue("pkg"),convertBackFromEntity(attributes.getValue("cls")));
			   missedClasses.put(keyObj,attributes.getValue("file"));
		   }
    }

    /**
     * All report data arrives in attributes, so element text is ignored.
     */
    @Override
    public void characters(char[] ch,
                               int start, int length) throws SAXException
    {
    	// do nothing
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
            // On closing a section, its map goes to the report and the field and flag are cleared,
            // so entries after it fall to the next set flag.
            if(qName.equalsIgnoreCase( FILE_TO_CLASSNAME ))
            {
							report.setFileToClassName(fileToClassName);
							fileToClassName = null;
							isFileToClassName = false;
            }
            else if(qName.equalsIgnoreCase( FILE_TO_DEBUG_LINES ))
            {
							report.setFileToDebugLines(fileToDebugLines);
							fileToDebugLines = null;
							isFileToDebugLines = false;
            }
            else if(qName.equalsIgnoreCase( FILE_TO_EXECUTED_LINES ))
            {
							report.setFileToExecutedLines(fileToExecutedLines);
							fileToExecutedLines = null;
							isFileToExecutedLines = false;
            }
            else if(qName.equalsIgnoreCase( PACKAGE_TO_CLASSNAMES ))
            {
							report.setPackageToClassNames(packageToClassNames);
							packageToClassNames = null;
							isPackageToClassNames = false;
            }
            else if(qName.equalsIgnoreCase( CLASSNAMES_TO_FILE ))
            {
							report.setClassNameToFile(classNameToFile);
							classNameToFile = null;
							isClassNamesToFile = false;
            }
            else if(qName.equalsIgnoreCase( CLASSNAMES_TO_EXECUTED_METHODS ))
            {
							report.setClassNameToExecutedMethods(classNameToExecutedMethods);
							classNameToExecutedMethods = null;
							isClassNamesToExecutedMethods = false;
            }
            else if(qName.equalsIgnoreCase( CLASSNAMES_TO_METHODS ))
            {
							report.setClassNameToMethods(classNameToMethods);
							classNameToMethods = null;
							isClassNamesToMethods = false;
            }
            else if(qName.equalsIgnoreCase( PACKAGE_TO_MISSED_CLASSES ))
            {
							report.setPackageToMissedClassesAndFiles(packageToMissedClassesAndFiles);
							packageToMissedClassesAndFiles = null;
							isPackageToMissedClasses = false;
            }
			else if(qName.equalsIgnoreCase( ENTRY ))
			{
					 // Files the working collection under the key saved at entry start. An entry
					 // with no child elements still records its key, with an empty collection.
					 // fileToClassName and classNameToFile entries need nothing here because they
					 // were stored at start.
					 isEntry = false;
					 if(isFileToDebugLines)
                     {
						fileToDebugLines.put(keyVal,debugLines);
						debugLines = null;
					 }
					 else if(isFileToExecutedLines)
					 {
						fileToExecutedLines.put(keyVal,executedLines);
						executedLines = null;
					 }
					 else if(isPackageToClassNames)
					 {
						packageToClassNames.put(keyVal,classNames);
						classNames = null;
					 }
					 else if(isClassNamesToExecutedMethods)
					 {
						classNameToExecutedMethods.put(keyObj,methods);
						methods = null;
					 }
					 else if(isClassNamesToMethods)
					 {
						classNameToMethods.put(keyObj,methods);
						methods = null;
					 }
					 else if(isPackageToMissedClasses)
					 {
					     packageToMissedClassesAndFiles.put(keyVal,missedClasses);
					     missedClasses = null;
					 }
			}
    }
    
	/**
	 * replaceAll treats its first argument as a regular expression, which is fine here because
	 * "&lt;" and "&gt;" contain no regex metacharacters. A null input throws NullPointerException.
	 */
	private String convertBackFromEntity(String input)
	{
		String output = input.replaceAll("&lt;","<");
		// Only these two entities are turned back. For example,
		// "Vector.&lt;Vector.&lt;int&gt;&gt;" becomes "Vector.<Vector.<int>>", while any other
		// entity text stays as it is.
		output = output.replaceAll("&gt;",">");
		return(output);
	}

}
