/*
 * Stand-in for an SDK known to the IDE host: where it is installed and the runtime version it
 * targets.
 */
package com.adobe.flexbuilder.project.sdks;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public interface IFlexSDK {
    IPath getLocation();

    /** The desktop runtime version of the SDK, or null when unknown. */
    Version getAirVersion();
}
