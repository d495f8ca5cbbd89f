/*
 * Part of the test probe (see com.adobe.flash.profiler.ui.Probe): reads what the memory usage
 * graph of a session last drew.
 */
package com.adobe.flash.profiler.ext.ui;

import com.adobe.flash.profiler.internal.Info;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;

public class GraphProbe {
    /** The current memory of the session's graph, 0 while it has drawn none. */
    public static long currentMemory(IWorkbenchPage page, Info info) {
        MemoryUsageGraph graph = graph(page, info);
        if (graph == null || graph.controller == null || graph.controller.curMemoryList.isEmpty()) {
            return 0;
        }
        return graph.controller.curMemoryList.get(graph.controller.curMemoryList.size() - 1);
    }

    /** Adds a paint listener after the graph's painter and asks for a repaint: at it, the listener writes into seen whether the paint event's GC is still "usable" or "disposed". */
    public static void watchPaint(IWorkbenchPage page, Info info, String[] seen) {
        Canvas canvas = graph(page, info).canvas;
        canvas.addPaintListener(e -> seen[0] = e.gc.isDisposed() ? "disposed" : "usable");
        canvas.redraw();
    }

    private static MemoryUsageGraph graph(IWorkbenchPage page, Info info) {
        IViewReference ref = page.findViewReference(MemoryUsageGraph.class.getName(), String.valueOf(info.getIdentifier()));
        return ref == null ? null : (MemoryUsageGraph) ref.getView(false);
    }
}
