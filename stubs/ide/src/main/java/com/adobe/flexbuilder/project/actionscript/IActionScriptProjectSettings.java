/*
 * Stand-in for the settings of the IDE host's ActionScript project: the SDK it builds with.
 */
package com.adobe.flexbuilder.project.actionscript;

import com.adobe.flexbuilder.project.sdks.IFlexSDK;

public interface IActionScriptProjectSettings {
    /** The project's SDK, or null when none is set. */
    IFlexSDK getFlexSDK();
}
