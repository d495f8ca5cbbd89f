package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Loitering Objects View: The Loitering Objects view shows all loitering
 * objects from two memory snapshots of a profiling session.  It helps track
 * down memory leaks.  The Loitering Objects view also
 * allows you to view the list of references to a loitering object.  This
 * information helps you determine the root cause of a memory leak.
 */
public class LoiteringObjects extends MemorySnapshotBase {

	// Toolbar button identifiers
	public static final String OBJECT_REFERENCES =
		LoiteringObjects.class.getName() + ".ObjectReferences"; //$NON-NLS-1$
	public static final String SHOW_PERCENTAGE =
		LoiteringObjects.class.getName() + ".ShowPercentage"; //$NON-NLS-1$

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		// Register the help context IDs for this view
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.LoiteringObjects"); //$NON-NLS-1$
	}

	/**
	 * Apply table preferences to columns
	 */
	@Override
	void applyTablePreferences() {

		// Clear filter values: Loitering Objects does not allow filtering
		filter = null;
		excludeBuiltins = false;

		// Apply default column preferences
		super.applyTablePreferences();
	}

	@Override
	protected SelectionListener getSelectionListener() {
		return new TableSelectionListener();
	}

	/**
     * Loitering Objects table selection listener class
     */
    class TableSelectionListener extends TableSelectionListenerBase {

		/**
		 * Handle selection events
		 * 
		 * @param event SWT event
		 */
        @Override
        public void widgetSelected(SelectionEvent event) {
			// Selecting a row enables object references, which needs a selected object; the
			// percentage button is re-enabled with it.
			ViewFactory.enableToolbar(toolbar, new String[] {
                OBJECT_REFERENCES, SHOW_PERCENTAGE});
		}

	}

    /**
     * LoiteringObjects Controller class
     */
	static class Controller extends ControllerBase {

		private Session session;
		private long ts1;
		long ts2;

		Controller(String className, LoiteringObjects view,
			Session session, long ts1, long ts2, String progressMessage) {

			super(className, view, progressMessage);

			// Configure toolbar buttons
			ViewFactory.enableToolbar(view.toolbar, new String[] {
                SHOW_PERCENTAGE});

			// Set up the view
			this.session = session;
			this.ts1 = ts1;
			this.ts2 = ts2;

			// Schedule a calculation
			schedule();
		}

        /**
         * Get the memory data to display
		 * 
		 * @return memory data
         */
		@Override
		protected IMemoryData getMemoryData(ProgressMeter meter) {
			// Loitering objects are those in the memory data between the two snapshot times ts1
			// and ts2.
			return session.getMemoryData(ts1, ts2, false, meter);
		}

	    /**
		 * Get the Runnable that performs the view update on the UI thread
		 */
		@SuppressWarnings("nls")
		@Override
		protected Runnable doViewUpdate() {
			return new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					view.tableData = tableData;
					ViewFactory.syncTableWithData(view.table, dataSet,
						view.showPercentage);
					// The later snapshot time is kept on the table, where code reading the table
					// data under "timestamp" can find which snapshot the rows belong to.
					view.table.setData("timestamp", new Long(ts2));
				}
			};
		}
    }
}
