/*
 * Stand-in for the IDE host's perspective helper, which adds the host's own shortcuts to a
 * perspective. The stand-in host is the plain IDE: its project wizards, views and perspective.
 */
package com.adobe.flexbuilder.ui.perspectives;

import org.eclipse.ui.IPageLayout;

public class ZornPerspectiveUtility {
    public static void addZornLayout(IPageLayout layout) {
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.project");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
        layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
        layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
        layout.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
    }
}
