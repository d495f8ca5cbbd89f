/*
 * Stand-in for the IDE host's SDK preferences.
 */
package com.adobe.flexbuilder.project.sdks;

public interface IFlexSDKPreferences {
    /** The default SDK, or null when none is installed. */
    IFlexSDK getDefaultFlashSDK();
}
