/*
 * Probe bundle for MonitorViewTest, packed by the test into the workbench that it starts and never
 * shipped: opens the coverage MonitorView and appends each status text that the view shows to the
 * file named by the system property probe.status.
 */
package workbench.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Eclipse calls earlyStartup on a background thread after the workbench starts, so all widget
 * access below goes through the display's UI thread.
 */
public class StatusProbe implements IStartup {
    @Override
    public void earlyStartup() {
        Display display = PlatformUI.getWorkbench().getDisplay();
        Path file = Path.of(System.getProperty("probe.status"));
        // Starting from the empty string means an empty first status is never written.
        String shown = "";
        try {
            while (!display.isDisposed()) {
                String[] text = new String[1];
                // syncExec blocks until the UI thread has read the label, so text[0] is set when
                // it returns.
                display.syncExec(() -> text[0] = status());
                // Only changes are appended, so the file records each change of status in the
                // order shown.
                if (!text[0].equals(shown)) {
                    shown = text[0];
                    Files.writeString(file, shown + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String status() {
        try {
            // showView opens the view in the first window's active page, or brings it forward if
            // it is already open, on every poll.
            IViewPart view = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
                    .showView("com.adobe.flash.codecoverage.ui.MonitorView");
            return label((Composite) view.getSite().getService(MPart.class).getWidget()).getText();
        } catch (PartInitException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first search for the first Label in the part's widget tree; null if there is none.
     */
    private static Label label(Control control) {
        if (control instanceof Label label) {
            return label;
        }
        for (Control child : ((Composite) control).getChildren()) {
            Label label = label(child);
            if (label != null) {
                return label;
            }
        }
        return null;
    }
}
