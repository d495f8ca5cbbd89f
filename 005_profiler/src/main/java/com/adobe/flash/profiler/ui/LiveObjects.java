package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.SessionInfo;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.LongMap;
import com.adobe.flash.profiler.util.Calculation;
import com.adobe.flash.profiler.util.ComparatorBase;
import com.adobe.flash.profiler.util.IRowData;
import com.adobe.flash.profiler.util.IRowDataComparator;
import com.adobe.flash.profiler.util.LongSet;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.TableColumnListenerBase;
import com.adobe.flash.profiler.util.ViewFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

/**
 * Live Objects View: The LiveObjects view shows a 'live' count of all
 * objects that currently exist in a session.  By passing a filter definition,
 * you can restrict which objects are shown in the view. The filter allows you
 * to specify which packages or classes to include or exclude. For example,
 * you might be interested in viewing instances
 * of only a few custom objects, or you might want to view all instances of all
 * objects except for prebuilt library objects.  The LiveObjects view also
 * allows you to perform a Garbage Collection (GC) and take a Memory Snapshot.
 */
public class LiveObjects extends FilteredViewPart {
	
	// Toolbar button identifiers
	public static final String GC =
		LiveObjects.class.getName() + ".GC"; //$NON-NLS-1$
	public static final String MEMORY_SNAPSHOT =
		LiveObjects.class.getName() + ".MemorySnapshot"; //$NON-NLS-1$
	public static final String FILTER =
		LiveObjects.class.getName() + ".Filter"; //$NON-NLS-1$
	public static final String SHOW_PERCENTAGE =
		LiveObjects.class.getName() + ".ShowPercentage"; //$NON-NLS-1$

	private Label label;
	Table table;
	private Monitor monitor;
	private Control control;
	private IRowDataComparator comparator;
	private Controller controller;
	
	@Override
	public void createPartControl(Composite parent) {

		// Initialize resources
		Color white = ProfilerPlugin.getDefault().getWhite();
        ViewFactory.initializeActions(this);

        // Build widgets for this view
	    Composite top = ViewFactory.createComposite(parent, SWT.NONE, null);
	    label = ViewFactory.createLabel(top, null, ""); //$NON-NLS-1$

	    Composite composite = ViewFactory.createComposite(top, 6, white);
	    table = ViewFactory.createTable(composite, null, white, null);

	    // Set up table sorted by cumulative memory
	    comparator = new RowDataComparator(new boolean[]{false,false,false,false,true,false}, SWT.DOWN);        
	    // The comparator must exist before the columns are built, because the column listener and
	    // the first table sync both read it.
	    setTable();		

		// Register the help context IDs for this view
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.LiveObjects"); //$NON-NLS-1$
	}

	@Override
	public void dispose() {
		// The controller is stopped only after the part is disposed; stop sets a flag, so any
		// calculation already running completes and runAgain then returns false, ending the
		// schedule.
		super.dispose();
		if (controller != null) {
			controller.stop();
		}
	}

	/**
	 * Reset the table columns with sortable comparators
	 */
	private void setTable() {
		// The six columns are, in order, class, package, cumulative instances, instances,
		// cumulative memory and memory; RowData.getText and RowDataComparator index by these same
		// positions.
		TableColumn[] columns = new TableColumn[6];
		int width = 350;
		columns[0] = ViewFactory.createColumn(table, width,
			false, true, SWT.LEFT, Messages.getString("ui.LiveObjects.1")); //$NON-NLS-1$
		width = 250;
		columns[1] = ViewFactory.createColumn(table, width,
			true, true, SWT.LEFT, Messages.getString("ui.LiveObjects.2")); //$NON-NLS-1$
		width = 150;
		columns[2] = ViewFactory.createColumn(table, width,
			true, true, SWT.RIGHT, Messages.getString("ui.LiveObjects.3"), //$NON-NLS-1$
			true, null);
		columns[3] = ViewFactory.createColumn(table, width,
			true, true, SWT.RIGHT, Messages.getString("ui.LiveObjects.4"), //$NON-NLS-1$
			true, null);
		columns[4] = ViewFactory.createColumn(table, width,
			true, true, SWT.RIGHT, Messages.getString("ui.LiveObjects.5"), //$NON-NLS-1$
			true, Messages.getString("ui.LiveObjects.7")); //$NON-NLS-1$
		columns[5] = ViewFactory.createColumn(table, width,
			true, true, SWT.RIGHT, Messages.getString("ui.LiveObjects.6"), //$NON-NLS-1$
			true, Messages.getString("ui.LiveObjects.7")); //$NON-NLS-1$

		// Set data on the table columns
		TableColumnListener listener = new TableColumnListener(table, columns);
		for (int ii = 0; ii < 6; ii++) {
			columns[ii].addListener(SWT.Selection, listener);
			columns[ii].addControlListener(listener);
		}
	}
	
	/**
	 * Apply table preferences to columns
	 */
	@Override
	@SuppressWarnings("nls")
	void applyTablePreferences() {
		// Widths are stored per column header, host and application, so one class's widths differ
		// between sessions; controlResized builds the identical key and the two must stay in step.
		String key = new StringBuilder(getClass().getName()).
			append(",").append(info.getHostName()). //$NON-NLS-1$
			append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
		TableColumn[] columns = table.getColumns();
		int cnt = table.getColumnCount();
		for (int ii = 0; ii < cnt; ii++) {
			String name = new StringBuilder(columns[ii].getText()).
				append(",").append(key).toString(); //$NON-NLS-1$
			int width = preferences.getInt(name);
			// A stored width of zero or less, including a missing preference, leaves the width set
			// in setTable.
			if (width > 0) columns[ii].setWidth(width);
		}

		// Set package column header to reflect filtering
		columns[1].setData("text", Messages.getString("ui.LiveObjects.8")); //$NON-NLS-1$ //$NON-NLS-2$
		// The header switches to its filtered label when an include/exclude filter is set or
		// built-ins are hidden, so the user can tell the package list is partial.
		if ((filter != null && !filter.isEmpty()) || excludeBuiltins) {
			columns[1].setText(Messages.getString("ui.LiveObjects.9")); //$NON-NLS-1$
		}
	}

	/**
	 * Perform a GC
	 */
	void doGC(IAction action) {
		// Once the session has ended no command is sent; a null monitor also makes these toolbar
		// actions do nothing.
		if(control == null || control.isTerminated()) return;
		if (monitor != null) monitor.doGC(control);
	}

	/**
	 * Take a memory snapshot
	 */
	void doMemorySnapshot(IAction action) {
		if(control == null || control.isTerminated()) return;
		if (monitor != null) monitor.doMemorySnapshot(control, info);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void updateView() {
		// Sync the table directly once the controller has stopped
		if ((controller != null) && controller.stopped) {
			// After the controller stops it no longer refreshes the table, so a re-sort or filter
			// change rebuilds the sorted set here on the calling thread from the last collected
			// rows.
			SortedSet<IRowData> dataSet = 
                new TreeSet<IRowData>(comparator);
			dataSet.addAll(controller.tableData.values());
			ViewFactory.syncTableWithData(table, dataSet, showPercentage,
				filter, excludeBuiltins, maxCount);
		}
	}

	/**
	 * Set the monitor that load commands are dispatched to
	 * 
	 * @param monitor session monitor
	 */
	void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}
    
    /**
	 * Set the session data control
	 * 
	 * @param control session data control
	 */
	void setSessionControl(Control control) {
		this.control = control;
	} 

    /**
     * Live Objects Controller class
     */
    static class Controller extends Calculation implements LiveMemoryListener
	{
        LiveObjects view;

		private boolean stopped;
        SortedSet<IRowData> dataSet;
        Map<QName, RowData> tableData = new HashMap<QName, RowData>();
		private SessionInfo info;
        private LongMap idToQNameMap = new LongMap();
		private LongSet delayedSizeQueue = new LongSet();
		private long peakMemoryUsage;
		private long currentMemoryUsage;

		/**
		 * The schedule starts at once, but doCalculation and the view update return early until
		 * setView has supplied a view.
		 */
		Controller(String className, SessionInfo info) {

			// Set update interval to 2 seconds and schedule a calculation
			super(className, false, false, 2000);
			this.info = info;
			schedule();
		}

        /**
         * Set the view
         * 
         * @param view Live Objects view
         */
		@SuppressWarnings("nls")
		void setView(LiveObjects view) {

			// Configure toolbar buttons
			view.label.setText(info.getApplication());
			ViewFactory.enableToolbar(view.toolbar, new String[] {
                GC, MEMORY_SNAPSHOT, FILTER, SHOW_PERCENTAGE});
			// The snapshot button stays disabled when the session has no memory profiling, even
			// though it was just enabled with the others.
			if (!view.control.isMemoryProfilingEnabled()) { 
				ViewFactory.enableToolbarAction(
					view.toolbar, MEMORY_SNAPSHOT, false);
			}

			// Set up the view
			view.controller = this;
            this.view = view;
		}

	    /**
		 * Copy the collected table data into a sorted set for display
		 * 
		 * @param meter progress meter
		 */
        @Override
		@SuppressWarnings("unchecked")
        protected void doCalculation(ProgressMeter meter) {

			synchronized(tableData) {
				if (view == null) return; // not ready yet

				// Copy collected table data into sorted set
				if ((dataSet == null) || (dataSet.comparator() != view.comparator)) {
					dataSet = new TreeSet<IRowData>(view.comparator);
				} else {
					dataSet.clear();
				}
				dataSet.addAll(tableData.values());
			}
        }

        /**
		 * Get the Runnable that performs the view update on the UI thread
		 */
		@Override
		protected Runnable doViewUpdate() {
			return new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					if (view == null) return; // not ready yet
					// The UI thread syncs under the same lock so doCalculation cannot clear or
					// refill dataSet while the table reads it.
					synchronized(tableData) {
						ViewFactory.syncTableWithData(view.table, dataSet, 
							view.showPercentage, view.filter,
							view.excludeBuiltins, view.maxCount);
					}
				}
			};
		}

        /**
         * Determine if another calculation should be performed or not
         * 
         * @return true if it should run again
         */
        @Override
        protected boolean runAgain()
		{
            return !stopped;
        }

		/**
		 * Stop the controller
		 */
		void stop() {
			this.stopped = true;
		}
		
		/**
		 * Add or modify memory data for a LiveMemory object allocation
		 * 
		 * @param id object ID
		 * @param className class name of allocated object
		 * @param size size of allocated object
		 */
		@Override
		public void newObject(long id, QName className, int size) {

			synchronized(tableData) {

				// Update object ID / class map
				idToQNameMap.put(id, className);

				// Update current count and memory values by class
				RowData rowData = null;
				// The first allocation of a class creates its row; rows are never removed, so a
				// class whose instances are all reclaimed stays at zero instances.
				if (!tableData.containsKey(className)) {
					tableData.put(className, new RowData(className));
				}
				rowData = tableData.get(className);
				rowData.add(size);

				// Update current and peak memory usage
				currentMemoryUsage += size;
				if (currentMemoryUsage > peakMemoryUsage)
					peakMemoryUsage = currentMemoryUsage;
			}

			// Defer LiveMemoryAllocation messages with 0 size
			if (size == 0) delayedSizeQueue.add(id);
		}

		/**
		 * Remove memory data for a LiveMemory reclaim command
		 * 
		 * @param id object ID of object to delete
		 * @param sessionTime session time
		 * @param size size of reclaimed object
		 */
		@Override
		public void deleteObject(long id, long sessionTime, int size) {

			RowData rowData = null;
			synchronized(tableData) {

				// Find and remove object ID from map
				QName className = (QName)idToQNameMap.remove(id);
				// Reclaims for ids never seen, or already reclaimed, are ignored, so duplicate
				// reclaim events do not lower the counts twice.
				if (className == null) // Not found, nothing to do
					return;

				// Update current values by class key
				rowData = tableData.get(className);
				if (rowData == null) // Not found, nothing to do
					return;

				// Check delayed size queue for object ID
				if (delayedSizeQueue.remove(id)) {
					rowData.addAndRemove(size); // not previously added
				} else {
					rowData.remove(size); // was previously added
				}

				// Update current memory usage
				currentMemoryUsage -= size;
			}
		}
	}

   /**
     * RowData class contains the memory data for a class key
     */
    @SuppressWarnings("nls")
    static class RowData implements IRowData
	{
        QName className;
		long cumulativeInstances;
		long instances;
		long cumulativeMemory;
		long memory;
        Object[] toString;
        Image[] toImage;

		RowData(QName className) {
			this.className = className;
            this.toString = new Object[6];
		}
		
		/**
		 * Cumulative counters only grow; instances and memory are the live totals.
		 */
		void add(int size) {
			cumulativeInstances += 1L;
			instances += 1L;
			cumulativeMemory += size;
			memory += size;
		}
		
		/**
		 * Used for objects allocated with size 0: the live instance ends, and the real size is
		 * counted once in cumulative memory but never in live memory.
		 */
		void addAndRemove(int size) {
			cumulativeMemory += size;
			instances -= 1L;
		}
		
		void remove(int size) {
			instances -= 1L;
			memory -= size;
		}
        
        /**
         * Get the string representation of a table item
         *
         * @return String representation
         */
        @Override
        public Object[] getText()
		{
            // The array is reused on every call, so callers must read it before asking this row
            // again.
            toString[0] = className.getLocalPart(); 
			toString[1] = className.getNamespaceURI();
			
			toString[2] = new Long(cumulativeInstances); 
			toString[3] = new Long(instances); 
			toString[4] = new Long(cumulativeMemory); 
			toString[5] = new Long(memory);

            return toString;
        }

        /**
         * Get the Image representation of a table item
         *
         * @return Image representation
         */
        @Override
        public Image[] getImage()
		{
            // Icons depend only on the class name, so they are built once; a class with an empty
            // or null package gets no package icon.
            if (toImage == null) {
                toImage = new Image[6];
                toImage[0] = classImage;
                String packageName = className.getNamespaceURI();
                toImage[1] =
                    (packageName != null && packageName.length() != 0) ? packageImage
                                                                       : null;
                toImage[2] = null;
                toImage[3] = null;
                toImage[4] = null;
                toImage[5] = null;
            }
            return toImage;
        }

        /**
         * Get the actual data object represented by a table item
         * 
         * @return data object
         */
        @Override
        public Object getData()
        {
			return className;
        }
        
        /**
         * Get the String to filter on for a request
         */
        @Override
        public String getFilterTarget()
		{
            return className.getNamespaceURI();
        }
        
        /**
         * Get the String to filter on for built-ins
         */
        @Override
        public String getBuiltinFilterTarget()
		{
            return className.getLocalPart();
        }
    }

    /**
     * LiveObjects table sorter
     */
    static class RowDataComparator extends ComparatorBase
	{
		private boolean sortClass;
		private boolean sortPackage;
		private boolean sortCumulativeInstances;
		private boolean sortInstances;
		private boolean sortCumulativeMemory;
		private boolean sortMemory;

		RowDataComparator(boolean[] sortColumns, int direction)
		{
			super(sortColumns, direction);
			sortClass = sortColumns[0];
			sortPackage = sortColumns[1];
			sortCumulativeInstances = sortColumns[2];
			sortInstances = sortColumns[3];
			sortCumulativeMemory = sortColumns[4];
			sortMemory = sortColumns[5];
		}

        /**
         * Compare two rows by the selected sort column, falling back to
         * the full class name
         *
         * @return negative if less, 0 if equal, or positive if greater
         */
        @Override
        @SuppressWarnings("nls")
        public int compare(Object o1, Object o2)
		{
			RowData r1 = (RowData)o1;
			RowData r2 = (RowData)o2;
			
			int result = 0;
			if (sortCumulativeInstances) {
				result = compare(r1.cumulativeInstances, r2.cumulativeInstances);
			} else if (sortInstances) {
				result = compare(r1.instances, r2.instances);
			} else if (sortCumulativeMemory) {
				result = compare(r1.cumulativeMemory, r2.cumulativeMemory);
			} else if (sortMemory) {
				result = compare(r1.memory, r2.memory);
			}
			
			if (result == 0) {
				if (sortPackage) {
					result = compare(r1.className.getNamespaceURI(), r2.className.getNamespaceURI());
				} else if (sortClass) {
					result = compare(r1.className.getLocalPart(), r2.className.getLocalPart());
				}
			}
			
			if (result == 0) {
				result = compare(r1.className.toString(), r2.className.toString());
			}
			
			return result;
		}
    }

    /**
     * LiveObjects table column listener
     */
    class TableColumnListener extends TableColumnListenerBase
	{
		TableColumnListener(Table table, TableColumn[] columns)
		{
			super(table, columns);
		}

        /**
         * Handle sort events
         *
         * @param event SWT event
         */
		@Override
        public void handleEvent(Event event)
		{
			super.handleEvent(event);
			// The base handler builds a new comparator on a header click; copying it to the view
			// makes the next calculation rebuild its sorted set with the new order.
			LiveObjects.this.comparator = comparator;
			updateView();
		}
        
        /**
         * Create the view-specific comparator
         *
         * @param orders array of sort directions
         * @param direction default direction
         * @return IRowDataComparator implementation
         */
        @Override
        protected IRowDataComparator createComparator(boolean[] orders,
													  int direction)
        {
            return new RowDataComparator(orders, direction);
        }

        /**
         * Save resized column widths in preferences
         *
         * @param event SWT event
         */
		@Override
        @SuppressWarnings("nls")
        public void controlResized(ControlEvent event)
		{
			TableColumn column = (TableColumn)event.getSource();
			int width = column.getWidth();
			String key = new StringBuilder(LiveObjects.class.getName()).
				append(",").append(info.getHostName()). //$NON-NLS-1$
				append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
			String prefName = new StringBuilder(column.getText()).
				append(",").append(key).toString(); //$NON-NLS-1$
			preferences.setValue(prefName, width);
			savePreferences();
		}
    }
    
	/**
	 * Get the preference KeyInfo array
	 *
	 */
    @SuppressWarnings("nls")
	@Override
	protected KeyInfo[] getPreferenceKeyInfo()
	{
		if (keys == null) {
			TableColumn[] columns = table.getColumns();
			// Five fixed filter keys are followed by one width key per column at index 5 onward;
			// the list is built once and cached, so columns added later get no key.
			keys = new KeyInfo[5 + (columns == null? 0 : columns.length)];

			// Include preferences
			String key = new StringBuilder(getClass().getName()).
				append(",").append(info.getHostName()). //$NON-NLS-1$
				append(",").append(info.getApplication()).toString(); //$NON-NLS-1$
			keys[0] = new KeyInfo(new StringBuilder("com.adobe.flash.profiler.Includes").
				append(",").append(key).toString(),
				null, String.class);

			// Exclude preferences
			keys[1] = new KeyInfo(new StringBuilder("com.adobe.flash.profiler.Excludes").
				append(",").append(key).toString(),
				null, String.class);

			// Built-ins preferences
			keys[2] = new KeyInfo(new StringBuilder("com.adobe.flash.profiler.Builtins").
				append(",").append(key).toString(),
				null, Boolean.class);

			// MaxGCPaths preferences
			keys[3] = new KeyInfo(new StringBuilder("com.adobe.flash.profiler.MaxGCPaths").
				append(",").append(key).toString(),
				null, Integer.class);

			// Instance paths preference
			keys[4] = new KeyInfo(new StringBuilder("com.adobe.flash.profiler.InstancePaths").
				append(",").append(key).toString(),
				null, Boolean.class);

			// Column width preferences
			if (columns != null) {
				int cnt = columns.length;
				for (int ii = 0; ii < cnt; ii++) {
					String name = new StringBuilder(columns[ii].getText()).
						append(",").append(key).toString(); //$NON-NLS-1$
					// The fallback key omits host and application, giving a default width shared
					// by every session.
					String defaultName = new StringBuilder(columns[ii].getText()).
						append(",").append(getClass().getName()).toString(); //$NON-NLS-1$
					keys[ii+5] = new KeyInfo(name, defaultName, String.class);
				}
			}
		}

		return keys;
	}
}
