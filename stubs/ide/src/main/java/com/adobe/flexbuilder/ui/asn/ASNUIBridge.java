/*
 * Stand-in for the IDE host's licence service, which can't be had. The professional features
 * are not enabled: the answer is false unless a test's own call has switched it on.
 */
package com.adobe.flexbuilder.ui.asn;

public class ASNUIBridge {
    private static boolean enabledByTest;

    /** Whether the licensed features may be used; the argument asks the host to prompt for a licence. */
    public static boolean areFlexBuilderProFeaturesEnabled(boolean prompt) {
        return enabledByTest;
    }

    /** For tests only: switches the licensed features on or off. */
    public static void setEnabledForTest(boolean enabled) {
        enabledByTest = enabled;
    }
}
