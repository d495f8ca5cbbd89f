/*
 * Stand-in for the IDE host's ActionScript project, which the host hands to the profiler when it
 * launches an application: its Eclipse project and its settings.
 */
package com.adobe.flexbuilder.project.actionscript;

import org.eclipse.core.resources.IProject;

public interface IActionScriptProject {
    IProject getProject();

    IActionScriptProjectSettings getProjectSettings();
}
