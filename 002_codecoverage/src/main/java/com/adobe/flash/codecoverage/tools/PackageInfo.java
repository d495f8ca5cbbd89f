package com.adobe.flash.codecoverage.tools;

/**
 * Coverage figures for one package, ordered by package name.
 */
public class PackageInfo
        implements Comparable<PackageInfo>
{
        /**
         * Constructor.
         * @param name The name of package.
         * @param codeCoveragePercentage The percentage of code coverage for the package.
         */
        public PackageInfo(String name,int codeCoveragePercentage)
        {
            this.name = name;
            this.codeCoveragePercentage = codeCoveragePercentage;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(PackageInfo packageInfo)
        {
            // Throws if either name is null; the top-level package should use an empty string.
            return this.getName().compareTo(packageInfo.getName());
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
         * Gets the display name.
         * @return The display name.
         */
        public String getDisplayName()
        {
            // Null or empty names show as "Top Level"; DefinitionFilter.isTopLevel checks for this
            // same literal.
            return (name != null && name.length() != 0) ? name : "Top Level";
        }
        
        /**
         * Gets the package name.
         * @return The package name (or an empty string for top level).
         */
        public String getName()
        {
            // The raw name, which may be empty, as opposed to the display name.
            return name;
        }

        /**
         * Number of classes reported without executable lines, kept apart from the coverage
         * percentage.
         */
        public int getNoOfMissedClasses() {
            return noOfMissedClasses;
        }

        public void setNoOfMissedClasses(int noOfMissedClasses) {
            this.noOfMissedClasses=noOfMissedClasses;
        }

        public int getMethodCoveragePercentage() {
            return methodCoveragePercentage;
        }

        public void setMethodCoveragePercentage(int methodCoveragePercentage) {
            this.methodCoveragePercentage = methodCoveragePercentage;
        }

        
        //private variables
        private String name;
        private int codeCoveragePercentage;
        private int noOfMissedClasses;
        private int methodCoveragePercentage;
}
