/*
 * Stand-in for the IDE host's editor helper: opens a file of the local file system in the
 * workbench's default editor for it, and answers the active editor.
 */
package com.adobe.flexide.editorcore;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class EditorUtility {
    public static void openEditorForFilePath(String path) {
        IWorkbenchPage page = activePage();
        if (page != null) {
            try {
                IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(new Path(path)));
            } catch (PartInitException e) {
                GlobalLog.log(path, e);
            }
        }
    }

    public static Object getActiveEditorPart() {
        IWorkbenchPage page = activePage();
        return page == null ? null : page.getActiveEditor();
    }

    private static IWorkbenchPage activePage() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return window == null ? null : window.getActivePage();
    }
}
