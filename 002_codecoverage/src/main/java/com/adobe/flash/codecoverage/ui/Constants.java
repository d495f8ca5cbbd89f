package com.adobe.flash.codecoverage.ui;

/**
 * Classes that implement this interface can access constant definitions
 * from this class (available for use in the implementing class).
 *
 */
public interface Constants
{
	/**
	 * Key for retrieving the port number to connect to (based on 
	 * an integer).
	 */
        public final static String PORT_NUMBER = "com.adobe.flash.codecoverage.PortNumber";
        
        /**
         * Key for retrieving filter for excluding packages (based on a String 
         * that will be parsed to separate the package names).
         */
        public final static String EXCLUDES_FILTER = "com.adobe.flash.codecoverage.Excludes";

        /**
         * Key for retrieving filter for including packages (based on a String
         * that will be parsed to separate the package names).
         */
        public final static String INCLUDES_FILTER = "com.adobe.flash.codecoverage.Includes";

        /**
         * Key for retrieving filter for using top level packages.
         */
        public final static String TOP_LEVEL_FILTER = "com.adobe.flash.codecoverage.TopLevel";
        
        /**
         * Key for retrieving filter for showing packages which does not contain
         * class having executable lines
         */
        public final static String NO_EXECUTABLE_FILTER = "com.adobe.flash.codecoverage.ClassWithNoExecutable";

        /**
         * Key for retrieving the value determining if line coverage should be done
         */
        public final static String LINE_COVERAGE = "com.adobe.flash.codecoverage.LineCoverage";

        /**
         * Key for retrieving the value determining if method coverage should be done
         */
        public final static String METHOD_COVERAGE = "com.adobe.flash.codecoverage.MethodCoverage";

        /**
         * Key for retrieving the value for coverage type determining if uncovered line should be highlighted
         */
        public final static String MISSED_CODE = "com.adobe.flash.codecoverage.missedCoverageType";

        /**
         * Key for retrieving the value for coverage type determining if covered line should be highlighted
         */
        public final static String EXECUTED_CODE = "com.adobe.flash.codecoverage.coverageType";

        /**
         * Key for retrieving the value for Tabbed Browsing Warning
         */
        public final static String TABBED_BROWSING_WARNING = "com.adobe.flash.codecoverage.preference.warning.TabbedBrowsing";

        /**
         * Key for retrieving the value for Always Show Report On Session Stop
         */
        public final static String ALWAYS_SHOW_REPORT = "com.adobe.flash.codecoverage.preference.report.ShowAlways";

	/**
	 * Value to indicate line coverage.
	 */
        public final static int lineCoverage = -1;

	/**
	 * Value to indicate method coverage.
	 */
	public final static int methodCoverage = 1;
	
	/**
	 * Value to denote a comma separator
	 */
	public final static String COMMA = ",";

	/**
	 * Value to denote a tab separator
	 */
	public final static String TAB = "\t";

	/**
	 * Value to denote a newline separator.
	 */
	public final static String NEWLINE = "\n";
}
