/*
 * Stand-in for the IDE host's logging, which can't be had. Inside a running Eclipse platform it
 * writes to the Eclipse log; elsewhere (the headless coverage server, tests) to standard error.
 */
package com.adobe.flexbuilder.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class GlobalLog {
    private static final String ID = "com.adobe.flexbuilder.ide.stub";

    public static void log(String message) {
        log(message, null);
    }

    public static void log(String message, Throwable t) {
        try {
            if (EclipseLog.log(message, t)) {
                return;
            }
        } catch (LinkageError noPlatform) {
            // no Eclipse runtime on the class path
        }
        System.err.println("[log] " + (message == null ? "" : message));
        if (t != null) {
            t.printStackTrace();
        }
    }

    /** Loaded only when called, so that GlobalLog itself loads without the Eclipse runtime. */
    private static class EclipseLog {
        static boolean log(String message, Throwable t) {
            if (!Platform.isRunning()) {
                return false;
            }
            Platform.getLog(GlobalLog.class).log(new Status(IStatus.ERROR, ID, String.valueOf(message), t));
            return true;
        }
    }
}
