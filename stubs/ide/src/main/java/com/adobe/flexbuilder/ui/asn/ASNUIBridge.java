/*
 * Stand-in for the IDE host's licence service, which can't be had. The professional features
 * are not enabled: the answer is false unless a test's own call has switched it on. Asked to
 * prompt, it tells the user so in the workbench, as the host does when no licence is installed.
 */
package com.adobe.flexbuilder.ui.asn;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ASNUIBridge {
    private static final String TITLE = "License Required";
    public static final String MESSAGE = "This feature needs a professional license, and none is installed.";

    private static boolean enabledByTest;

    /** Whether the licensed features may be used; the argument asks the host to prompt for a licence. */
    public static boolean areFlexBuilderProFeaturesEnabled(boolean prompt) {
        if (!enabledByTest && prompt && PlatformUI.isWorkbenchRunning()) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            display.syncExec(() -> MessageDialog.openInformation(display.getActiveShell(), TITLE, MESSAGE));
        }
        return enabledByTest;
    }

    /** For tests only: switches the licensed features on or off. */
    public static void setEnabledForTest(boolean enabled) {
        enabledByTest = enabled;
    }
}
