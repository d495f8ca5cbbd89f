/*
 * Stand-in for the IDE host's perspective helper, which adds the host's own views and shortcuts
 * to a perspective. The stand-in host has none to add.
 */
package com.adobe.flexbuilder.ui.perspectives;

import org.eclipse.ui.IPageLayout;

public class ZornPerspectiveUtility {
    public static void addZornLayout(IPageLayout layout) {
    }
}
