/*
 * Opens the profiling perspective in the active workbench window and starts a launch from its
 * Monitor view whenever this workbench action runs. Nothing happens while the plugin reports
 * profiling disabled. The other delegate callbacks are empty, and failures to show the perspective
 * or view are logged rather than passed on.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * A basic work bench action to launch the profiler.
 */
public class LaunchAction implements IWorkbenchWindowActionDelegate {

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // Returning here, before any workbench call, means no perspective switch or view creation
        // happens when profiling is disabled.
        if (!ProfilerPlugin.getDefault().isProfilerEnabled()) return;
        
        final IWorkbench workBench = PlatformUI.getWorkbench();
        final IWorkbenchWindow window = workBench.getActiveWorkbenchWindow();
        IWorkbenchPage page;
        try {
            // showPerspective opens or activates the profiling perspective in the current window
            // and returns its page, so the view lookup below targets that page.
            page = workBench.showPerspective
                ("com.adobe.flash.profiler.ui.ProfilingPerspective", window); //$NON-NLS-1$
            // The cast relies on the view registered under this id being a Monitor; showView
            // creates the view if it is not already open.
            final Monitor monitor 
                = (Monitor) page.showView("com.adobe.flash.profiler.ui.Monitor"); //$NON-NLS-1$
            monitor.doLaunch(action);
        } catch (WorkbenchException ex) {
            // The exception is logged with no message and the action simply ends, so the user sees
            // no dialog.
            GlobalLog.log(null, ex);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
