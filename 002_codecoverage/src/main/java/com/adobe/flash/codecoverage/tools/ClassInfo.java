/*
 * Holds the coverage figures for one class, keyed by a QName whose local part is the class name
 * and whose namespace URI is the package name. The line coverage percentage is fixed at
 * construction; method coverage, line counts, file name and method sets are filled in later
 * through setters. Instances sort by local part alone, so two classes with the same local name in
 * different packages compare as equal.
 */
package com.adobe.flash.codecoverage.tools;

import com.adobe.flash.codecoverage.QName;

import java.util.Set;

public class ClassInfo
	implements Comparable<ClassInfo>
{
	/**
	 * Constructor.
	 * @param qname The qualified name of class.
	 * @param codeCoveragePercentage The percentage of code coverage for the class.
	 */
	public ClassInfo(QName qname,int codeCoveragePercentage)
	{
		this.qname = qname;
		this.codeCoveragePercentage = codeCoveragePercentage;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(ClassInfo classInfo)
	{
		// Orders alphabetically by local part only, ignoring the package; e.g. "Alpha" in package
		// b sorts before "Beta" in package a.
		return this.getName().compareTo(classInfo.getName());
	}
	
	/**
	 * Gets the percentage of code coverage.
	 * @return The percentage of code coverage.
	 */
	public int getCodeCoveragePercentage()
	{
		return codeCoveragePercentage;
	}
	
	/**
	 * Gets the class name.
	 * @return The class name.
	 */
	public String getName()
	{
		return qname.getLocalPart();
	}

        /**
         * Gets the package name for this class.
         * @return The package name.
         */
        public String getPackageName()
        {
            // The package name is exactly the QName's namespace URI, with no further mapping.
            return qname.getNamespaceURI();
        }

        public QName getQName() {
            return qname;
        }
 
	public String getTotalDebugLines() {
		return totalDebugLines;
	}
	
	public void setTotalDebugLines(String totalDebugLines) {
		this.totalDebugLines = totalDebugLines;
	}
	
	public String getTotalExecutedLines() {
		return totalExecutedLines;
	}
	
	public void setTotalExecutedLines(String totalExecutedLines) {
		this.totalExecutedLines = totalExecutedLines;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

    public int getMethodCoveragePercentage() {
        return methodCoveragePercentage;
    }
    
    public void setMethodCoveragePercentage(int methodCoveragePercentage) {
        this.methodCoveragePercentage = methodCoveragePercentage;
    }

    /**
     * Returns the stored set itself rather than a copy, so changes made by the caller show up in
     * this object.
     */
    public Set<String> getExecutedMethods() {
        return executedMethods;
    }
	
    /**
     * Keeps the caller's set reference as given; later edits to that set are visible through the
     * getter.
     */
    public void setExecutedMethods(Set<String> executedMethods) {
        this.executedMethods = executedMethods;
    }

    public Set<String> getAvailableMethods() {
        return availableMethods;
    }
	
    public void setAvailableMethods(Set<String> availableMethods) {
        this.availableMethods = availableMethods;
    }

    public String getAvailableMethodsCount() {
        return availableMethodsCount;
    }
	
    public void setAvailableMethodsCount(String availableMethodsCount) {
        this.availableMethodsCount = availableMethodsCount;
    }

    public String getExecutedMethodsCount() {
        return executedMethodsCount;
    }
	
    public void setExecutedMethodsCount(String executedMethodsCount) {
        this.executedMethodsCount = executedMethodsCount;
    }

	//private variables
	private QName qname;
	/**
	 * Line coverage is set only in the constructor; method coverage stays 0 until its setter is
	 * called.
	 */
	private int codeCoveragePercentage;
	private int methodCoveragePercentage;
	/**
	 * Line and method counts are stored as strings and are returned exactly as set, with no
	 * arithmetic done here.
	 */
	private String totalDebugLines;
	private String totalExecutedLines;
	private String fileName;
	private Set<String> executedMethods;
        private Set<String> availableMethods;
        private String availableMethodsCount;
        private String executedMethodsCount;
}
