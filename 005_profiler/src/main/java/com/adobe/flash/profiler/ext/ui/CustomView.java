/*
 * Opens one memory-usage graph view per profiling session and keeps a running total of live object
 * bytes from allocation and deletion events, passing it to the graph's polling controller. start
 * opens the view with the session identifier as its secondary id, hands it the session and creates
 * or resumes a single shared controller. stop only pauses polling, and hideView closes that view
 * and detaches the session. newObject and deleteObject change the total under the obj lock. Events
 * that arrive before start only change the total, because controller is still null.
 */
package com.adobe.flash.profiler.ext.ui;

import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flash.profiler.ui.ViewExtension;
import com.adobe.flash.profiler.util.LongSet;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class CustomView extends ViewExtension implements LiveMemoryListener {

    private SessionBase sessionBase;
    /**
     * Session identifier as text, kept so hideView finds the same view instance that start opened.
     */
    private String secondaryId;
    private IWorkbenchPage page;
    private MemoryUsageGraph view;

    public CustomView(SessionBase sessionBase) {
        super();
        this.sessionBase = sessionBase;
    }

    /* (non-Javadoc)
     * @see com.adobe.flash.profiler.ui.ViewExtension#start(com.adobe.flash.profiler.Session, org.eclipse.ui.IWorkbenchPage)
     */
    public void start(Session session, IWorkbenchPage page) throws PartInitException {
        this.page = page;
        view = (MemoryUsageGraph)page.showView("com.adobe.flash.profiler.ext.ui.MemoryUsageGraph",
            String.valueOf(session.getSessionInfo().getIdentifier()), IWorkbenchPage.VIEW_ACTIVATE);
        secondaryId = String.valueOf(session.getSessionInfo().getIdentifier());
        view.setLabelText(session.getSessionInfo().getApplication());
        view.setSession(sessionBase);
        // The controller is created once and reused; a later start moves it to the new view and
        // schedules it again if it was stopped.
        if (controller == null)
            controller = view.new Controller();
        else if (controller.stopped) {
            controller.stopped = false;
            controller.schedule();
        }
        controller.setView(view);
    }

    /* (non-Javadoc)
     * @see com.adobe.flash.profiler.ui.ViewExtension#stop()
     */
    public void stop() {
        if (view != null) {
            controller.stop();
        }

    }

    /* (non-Javadoc)
     * @see com.adobe.flash.profiler.ui.ViewExtension#hideView()
     */
    public void hideView() {

        if (view != null) {
            IViewReference ref = page.findViewReference("com.adobe.flash.profiler.ext.ui.MemoryUsageGraph", secondaryId);
            if (ref != null){
                page.hideView(ref);
                view.setSession(null);
            }
        }
        sessionBase = null;
    }

    /**
     * Lock object for currentMemoryUsage and the delayed-size bookkeeping in deleteObject.
     */
    private Object obj = new Object();
    private long currentMemoryUsage;
    /**
     * Left null until the first start; newObject and deleteObject check for null before forwarding
     * the total.
     */
    MemoryUsageGraph.Controller controller;

    /**
     * Ids of objects reported with a size of zero or less, which were never added to the total.
     */
    private LongSet delayedSizeQueue = new LongSet();

    @Override
    public void newObject(long object, QName className, int size) {
        // Only positive sizes count; a zero-size object is remembered so its later deletion is not
        // subtracted.
        if (size > 0) {
            synchronized (obj) {
                currentMemoryUsage += size;
                if (controller != null)
                    controller.setCurrentMemoryUsage(currentMemoryUsage);
            }
        }
        else {
            delayedSizeQueue.add(object);
        }
    }

    @Override
    public void deleteObject(long object, long timestamp, int size) {
        synchronized (obj) {
            // remove returning true means the object was never counted, so the total stays
            // unchanged.
            if (!delayedSizeQueue.remove(object)) {
                currentMemoryUsage -= size;
                if (controller != null)
                    controller.setCurrentMemoryUsage(currentMemoryUsage);
            }

        }
    }
}
