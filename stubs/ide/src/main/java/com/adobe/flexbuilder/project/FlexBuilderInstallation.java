/*
 * Stand-in for the IDE host's installation information: this stand-in is never a development
 * build, so the profiler's licence check is not passed through it.
 */
package com.adobe.flexbuilder.project;

public class FlexBuilderInstallation {
    public static boolean isDevBuild() {
        return false;
    }
}
