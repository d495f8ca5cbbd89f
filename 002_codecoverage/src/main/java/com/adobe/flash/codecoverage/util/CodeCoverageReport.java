/*
 * Serializable container for one coverage session's results, held as maps keyed by source file
 * string, package name or QName. Each map starts empty and can be replaced wholesale by its
 * setter, while getters hand back the live map, so callers can fill it in place. Per file it
 * tracks the class, debug line numbers and execution counts; per package its classes; per class
 * its file and its available and executed method names.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.QName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Generic class that represents data for a code coverage session.
 * 
 */
public class CodeCoverageReport
	implements Serializable
{
    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -3496295298845053116L;

    /** 
     * Represents code coverage information.
     */
    
    public Map<String, QName> getFileToClassName() {
	// Returns the live map, not a copy, so additions by the caller land directly in the report.
	return fileToClassName;
    }
    
    public void setFileToClassName(Map<String, QName> fileToClassName) {
	this.fileToClassName = fileToClassName;
    }
    
    public Map<String, Set<Integer>> getFileToDebugLines() {
	return fileToDebugLines;
    }
    
    public void setFileToDebugLines(Map<String, Set<Integer>> fileToDebugLines) {
	this.fileToDebugLines = fileToDebugLines;
    }
         
    public Map<String, Map<Integer, Integer>> getFileToExecutedLines() {
	return fileToExecutedLines;
    }
    
    /**
     * Replacing the map discards every count held by the previous one.
     */
    public void setFileToExecutedLines(Map<String, Map<Integer, Integer>> fileToExecutedLines) { 
        this.fileToExecutedLines = fileToExecutedLines;
    }

    public Map<String, Set<QName>> getPackageToClassNames() {
	return  packageToClassNames;
    }

    public void  setPackageToClassNames(Map<String, Set<QName>> packageToClassNames) {
      	 this.packageToClassNames = packageToClassNames;
    }

    public Map<QName, String> getClassNameToFile() {
	return classNameToFile;
    }
           
    public void  setClassNameToFile(Map<QName,String> classNameToFile) {
        this.classNameToFile = classNameToFile;
    }
          
    /**
     * The version defaults to 0 until this setter is called.
     */
    public void setPlayerMajorVersion(int playerMajorVersion) {
        this.playerMajorVersion = playerMajorVersion;
    }
 
    public int getPlayerMajorVersion() {
        return playerMajorVersion ;
    }

    public Map<String, Map<QName,String>> getPackageToMissedClassesAndFiles() {
	return packageToMissedClassesAndFiles;
    }
           
    public void  setPackageToMissedClassesAndFiles(Map<String, Map<QName,String>> packageToMissedClassesAndFiles) {
        this.packageToMissedClassesAndFiles = packageToMissedClassesAndFiles;
    }
    
    /**
     * The level defaults to 0 and is never read inside this class; its meaning is left to the code
     * that sets and reads it.
     */
    public int getLevel() {
	return this.level;
    }

    public void setLevel(int level) {
	this.level=level;
    } 

    public Map<QName, Set<String>> getClassNameToExecutedMethods() {
        return classNameToExecutedMethods;
    }

    /**
     * Stores the given map reference directly, so the caller's later edits remain visible here.
     */
    public void setClassNameToExecutedMethods(Map<QName, Set<String>> inputClassNameToExecutedMethods) {
        this.classNameToExecutedMethods = inputClassNameToExecutedMethods;
    } 

    public Map<QName, Set<String>> getClassNameToMethods() {
        return this.classNameToMethods;
    }

    public void setClassNameToMethods(Map<QName, Set<String>> inputClassNameToMethods) {
        this.classNameToMethods = inputClassNameToMethods;
    } 

    //variables
    protected Map<String, QName>  fileToClassName = new HashMap<String, QName>();	
    protected Map<String, Set<Integer>> fileToDebugLines = new HashMap<String, Set<Integer>>();
    //keeps details on line execution count. Map<Line Number, Execution Count> 
    protected Map<String, Map<Integer, Integer>> fileToExecutedLines = new HashMap<String, Map<Integer, Integer>>();	
    protected Map<String, Set<QName>> packageToClassNames = new HashMap<String, Set<QName>>();	
    /**
     * Nothing in this class keeps packageToClassNames and classNameToFile consistent with each
     * other, so the setters must be given matching data. Serializing the report writes every map's
     * contents, so keys and values such as QName must themselves be Serializable or writing fails.
     */
    protected Map<QName, String> classNameToFile = new HashMap<QName, String>();

    // keeps details of class where executable lines are 0
    protected Map<String, Map<QName,String>> packageToMissedClassesAndFiles = new HashMap<String, Map<QName,String>>();
    //the player major version
    private int playerMajorVersion;
    //determines the level of details to be included
    private int level;
    // Stores information about executed methods for each class
    protected Map<QName, Set<String>> classNameToExecutedMethods = new HashMap<QName, Set<String>>();
    // Stores information about all methods for each class
    protected Map<QName, Set<String>> classNameToMethods = new HashMap<QName, Set<String>>();
}
