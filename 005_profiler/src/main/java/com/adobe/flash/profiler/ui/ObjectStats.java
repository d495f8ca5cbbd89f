/*
 * An Eclipse view that, for one chosen function, counts the objects allocated either directly by
 * that function (self table) or further along its allocation traces (callee table), grouped by
 * class with instance counts and bytes. showObjectStatistics opens the view, restores saved column
 * widths, fills the summary labels from strings the caller has already formatted, and builds a
 * Controller. The Controller is a Calculation job that walks the session's memory data and
 * aggregates RowData per class into two maps. The Runnable from doViewUpdate then hands those maps
 * to the view and fills both tables. Clicking a column header re-sorts the stored maps with a new
 * comparator, and resizing a column saves its width under a key built from the column text, the
 * table kind, the host and the application.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.util.Calculation;
import com.adobe.flash.profiler.util.ComparatorBase;
import com.adobe.flash.profiler.util.IRowData;
import com.adobe.flash.profiler.util.IRowDataComparator;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.TableColumnListenerBase;
import com.adobe.flash.profiler.util.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * Displays memory profiler data in a tabular form.
 */
public class ObjectStats extends FilteredViewPart {
	
    /**
     * Preference Key and Action ID for the "Filter" toolbar buttons valid for this view part
     */
	public static final String FILTER = ObjectStats.class.getName() + ".Filter";

    /**
     * Preference Key and Action ID for the "Show Percentage" toolbar buttons valid for this view part
     */
	public static final String SHOW_PERCENTAGE = ObjectStats.class.getName() + ".ShowPercentage";

	// View components.
	private Label label;
	/**
	 * The value labels of the summary grid start empty and are only ever set by
	 * showObjectStatistics, which copies in text the caller supplies; nothing in this view
	 * computes them.
	 */
	private Label name;
    private Label calleeInstances;
    private Label selfInstances;
    private Label calleeMemory;
    private Label selfMemory;

    // Sub view components.
	Table selfTable;
	Table calleeTable;
	
	// Model.
	private Map<QName, RowData> selfTableData;
	/**
	 * These are keyed by class name and replaced wholesale by the Controller's view update. Column
	 * sorts and updateView re-read them, so they must stay non-null from createPartControl onward.
	 */
	private Map<QName, RowData> calleeTableData;
	
	// Comparators.
	private IRowDataComparator selfComparator;
	/**
	 * These hold the current sort order of each table. The Controller pre-sorts its results with
	 * them, and the column listener replaces them on a header click, so later jobs keep the user's
	 * chosen order.
	 */
	private IRowDataComparator calleeComparator;
	
	/**
	 * Builds the summary grid above a vertical sash holding the two tables. The comparators and
	 * empty models are created here, so a header click before the first job finishes sorts an
	 * empty map instead of hitting null.
	 */
	@Override
	public void createPartControl(Composite parent) {
		Color white = ProfilerPlugin.getDefault().getWhite();

		// Initialize before creating components.
		ViewFactory.initializeActions(this);

		// Create components.
		Composite top = ViewFactory.createComposite(parent, SWT.NULL, null);

    	// Shows the name passed to the Controller, which sets it when a job starts.
    	label = ViewFactory.createLabel(top, null, ""); //$NON-NLS-1$

		Composite composite = ViewFactory.createComposite(top, 6, white);
		createObjectStatGrid(composite);

		composite = ViewFactory.createSashForm(composite, 0, white, SWT.VERTICAL);
		selfTable = ViewFactory.createTable(composite, new TableSelectionListener(), white, 
					Messages.getString("ui.ObjectStats.1")); //$NON-NLS-1$
		calleeTable = ViewFactory.createTable(composite, new TableSelectionListener(), white,
					Messages.getString("ui.ObjectStats.2")); //$NON-NLS-1$
 
		// Initialize comparators.
		boolean[] ascending = new boolean[4]; ascending[3] = true;
		// Only flag 3 (COLUMN_BYTES) is set, so both tables start sorted by memory. SWT.DOWN is
		// the initial sort direction handed to ComparatorBase.
		selfComparator = new RowDataComparator(ascending, SWT.DOWN);
		ascending = new boolean[4]; ascending[3] = true;
		calleeComparator = new RowDataComparator(ascending, SWT.DOWN);

		// Initialize model.
		selfTableData = new HashMap<QName, RowData>();
		calleeTableData = new HashMap<QName, RowData>();

		// Initialize view.
		setTable(selfTable,
				Messages.getString("ui.ObjectStats.3"), //$NON-NLS-1$
				Messages.getString("ui.ObjectStats.4")); //$NON-NLS-1$
		// Both tables get the same four columns; only the instances and memory headers differ,
		// which is why they are passed in.
		setTable(calleeTable,
				Messages.getString("ui.ObjectStats.5"), //$NON-NLS-1$
				Messages.getString("ui.ObjectStats.6")); //$NON-NLS-1$
		
		// Set context associated help ID
		// use F1 for invoking context associated help
		PlatformUI.getWorkbench().getHelpSystem()
			.setHelp(parent, "com.adobe.flexbuilder.help.ObjectStats"); //$NON-NLS-1$
	}
	
    /**
     * Selecting a row in either table turns on the Filter and Show Percentage toolbar actions; a
     * default selection such as a double-click or Enter does nothing.
     */
    class TableSelectionListener implements SelectionListener
    {
        public void widgetDefaultSelected(SelectionEvent e) {
            // Do Nothing            
        }
        
        /**
         * Enable toolbar buttons.
         */
        public void widgetSelected(SelectionEvent e) {
            ViewFactory.enableToolbar(toolbar, 
                    new String[] { FILTER, SHOW_PERCENTAGE });
        }
    }
	
 	/**
 	 * Lays out a two-column grid of right-aligned captions and value labels that stretch
 	 * horizontally. The parent composite and every value label reuse the one gridData instance.
 	 */
 	private void createObjectStatGrid(Composite top) {
 		// Create layout and layout data.
		GridLayout gridLayout = new GridLayout(2, false);
		// The zero margins and vertical spacing keep the grid compact, while the 20-pixel
		// horizontal gap separates the captions from their values.
		gridLayout.horizontalSpacing = 20;	// little extra space.
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		
		// Initialize common values.
		Color white = ProfilerPlugin.getDefault().getWhite();
		
        // Create a two-column composite for labels & values.
		Composite c = new Composite(top, SWT.NULL);
		c.setLayout(gridLayout);
		c.setLayoutData(gridData);
		c.setBackground(white);

		// Create name label & value.
		Label label = new Label(c, SWT.NULL);
		label.setText(Messages.getString("ui.ObjectStats.7")); //$NON-NLS-1$
		label.setBackground(white);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		name = new Label(c, SWT.NULL);
		name.setText(""); //$NON-NLS-1$
		name.setLayoutData(gridData );
		name.setBackground(white);

        // Create callee instances label & value.
        label = new Label(c, SWT.NULL);
        label.setText(Messages.getString("ui.ObjectStats.8")); //$NON-NLS-1$
        label.setBackground(white);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        
        calleeInstances = new Label(c, SWT.NULL);
        calleeInstances.setText(""); //$NON-NLS-1$
        calleeInstances.setLayoutData(gridData );
        calleeInstances.setBackground(white);

        // Create self instances label & value.
        label = new Label(c, SWT.NULL);
        label.setText(Messages.getString("ui.ObjectStats.9")); //$NON-NLS-1$
        label.setBackground(white);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        
        selfInstances = new Label(c, SWT.NULL);
        selfInstances.setText(""); //$NON-NLS-1$
        selfInstances.setLayoutData(gridData );
        selfInstances.setBackground(white);

        // Create callee memory label & value.
        label = new Label(c, SWT.NULL);
        label.setText(Messages.getString("ui.ObjectStats.10")); //$NON-NLS-1$
        label.setBackground(white);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
        calleeMemory = new Label(c, SWT.NULL);
        calleeMemory.setText(""); //$NON-NLS-1$
        calleeMemory.setLayoutData(gridData );
        calleeMemory.setBackground(white);

		// Create self memory label & value.
		label = new Label(c, SWT.NULL);
		label.setText(Messages.getString("ui.ObjectStats.11")); //$NON-NLS-1$
		label.setBackground(white);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		selfMemory = new Label(c, SWT.NULL);
		selfMemory.setText(""); //$NON-NLS-1$
		selfMemory.setLayoutData(gridData );
		selfMemory.setBackground(white);
		
		// Add an empty label for some extra space.
		label = new Label(c, SWT.NULL);
		label.setText(""); //$NON-NLS-1$
		label.setBackground(white);
    }

	/**
	 * Creates the columns in the slots fixed by the COLUMN_ constants, so index i of
	 * RowData.getText and getImage lands in column i. One TableColumnListener per table handles
	 * both header clicks (SWT.Selection), which sort, and resize events, which save widths.
	 */
	private void setTable(Table table, String instances, String memory) {
		// Create columns.
		TableColumn[] columns = new TableColumn[4];
		columns[COLUMN_CLASS] = ViewFactory.createColumn(table, 
									400, false, true, SWT.LEFT, Messages.getString("ui.ObjectStats.12")); //$NON-NLS-1$
		columns[COLUMN_PACKAGE] = ViewFactory.createColumn(table, 
    									200, true, true, SWT.LEFT, Messages.getString("ui.ObjectStats.13")); //$NON-NLS-1$
		columns[COLUMN_INSTANCES] = ViewFactory.createColumn(table, 
								    150, true, true, SWT.RIGHT, instances,
								    true, null);
		columns[COLUMN_BYTES] = ViewFactory.createColumn(table, 
			    					150, true, true, SWT.RIGHT, memory,
								    true, null);
		
		// Attach listeners
		TableColumnListener listener = 
			new TableColumnListener(table, columns);
        for (int i = 0; i < columns.length; i++) {
            columns[i].addListener(SWT.Selection, listener);
            columns[i].addControlListener(listener);
        }
	}
	
	// Listens to table column selections and sorts data.
	class TableColumnListener extends TableColumnListenerBase {
	    /**
	     * These words become part of preference keys. They must stay equal to the ",Self," and
	     * ",Cumulative," literals in applyTablePreferences and getPreferenceKeyInfo, or saved
	     * widths are never found again.
	     */
	    private static final String CUMULATIVE_STRING = "Cumulative"; //$NON-NLS-1$
	    private static final String SELF_STRING = "Self"; //$NON-NLS-1$

	    TableColumnListener(Table table, TableColumn[] columns) {
			super(table, columns);
		}

	    /**
	     * Lets the base class build a RowDataComparator from its current ascending flags and sort
	     * direction.
	     */
	    @Override
		protected IRowDataComparator createComparator(boolean[] ascending, int sortDirection) {
			return new RowDataComparator(ascending, sortDirection);
		}

		/**
		 * Runs on every resize event of a column and saves the preferences each time. For a column
		 * titled X in the self table on host h running app a, the key is "X,Self,<this class
		 * name>,h,a".
		 */
		@Override
		public void controlResized(ControlEvent e)
		{
		    TableColumn c = (TableColumn) e.getSource();
		    int newWidth = c.getWidth();

            // This host and application suffix matches the one that applyTablePreferences and
            // getPreferenceKeyInfo build, so widths are kept per profiled application.
            String appName = 
                ObjectStats.class.getName() + "," + //$NON-NLS-1$
			info.getHostName() + "," +  //$NON-NLS-1$
			info.getApplication();

            // The owning table decides the key word, so the same column title stores separate
            // widths for the two tables.
            String suffix = c.getParent() == selfTable ? SELF_STRING : CUMULATIVE_STRING;
		    String key = c.getText()  + "," +  //$NON-NLS-1$
		    		suffix + "," +  //$NON-NLS-1$
		                appName;

		    preferences.setValue(key, newWidth);
		    savePreferences();
		}
		
		// Sort data and refresh the table.
		public void handleEvent(Event e) {
			// Sort data and keep comparator current.
			super.handleEvent(e);
			
			// After the base class has sorted and updated comparator, the new order is kept in the
			// view's field so updateView and the next Controller run reuse it. The table is then
			// rebuilt from the map rather than from its current rows.
			if( table == selfTable ){
				selfComparator = comparator;

				// A TreeSet drops any element that compares equal to one already present, which is
				// why RowDataComparator ends with a full-name tie-break.
				SortedSet<RowData> dataSet = new TreeSet<RowData>(comparator);
				dataSet.addAll(selfTableData.values());
				
				// Update view.
				ViewFactory.syncTableWithData(selfTable, dataSet, showPercentage );
			}
			else{
				calleeComparator = comparator;
				
				SortedSet<RowData> dataSet = new TreeSet<RowData>(comparator);
				dataSet.addAll(calleeTableData.values());
				
				// Update view.
				ViewFactory.syncTableWithData(calleeTable, dataSet, showPercentage);
			}
		}
	}
	
    /*-----------------------------------------------------------------------
     * Asynchronous job to calculate view data for self and direct-callees.
     * Once the job is completed, the UI is synchronized with the model.
     *-----------------------------------------------------------------------*/
	static class Controller extends Calculation {
		
		/**
		 * The view covers the period from ts1 to ts2. When ts2 is -1, ts1 alone selects the data,
		 * with or without an identifier list.
		 */
		ObjectStats view;
		private Session session;
		long ts1, ts2;
		/**
		 * These sorted results stay null when the meter reports cancellation, because
		 * doCalculation only fills them when the job was not cancelled.
		 */
		SortedSet<RowData> selfDataSet;
		SortedSet<RowData> calleeDataSet;
		private Map<QName, RowData> selfTableData;
		private Map<QName, RowData> calleeTableData;
		private ViewFactory.Function function;
        private List<Long> identifiers;

		/**
		 * Delegates with ts2 set to -1, so the other constructor skips scheduling. Scheduling
		 * happens here only after identifiers is assigned, so doCalculation can never run with
		 * identifiers still unset.
		 */
		Controller(String title, ObjectStats view, Session session, long ts,
				List<Long> idList, ViewFactory.Function function, String name) {
			this(title, view, session, ts, -1, function, name);
			identifiers = idList;
			schedule();
		}
		
		/**
		 * Touches widgets directly, so it must be called on the UI thread. It clears both tables
		 * and sets the label right away to show that a job has started.
		 */
		Controller(String title, ObjectStats view, Session session, long ts1, long ts2, 
				ViewFactory.Function function, String name) {
			super(title);
			
			ViewFactory.enableToolbar(view.toolbar, 
					new String [] { FILTER, SHOW_PERCENTAGE });
			
			this.view = view;
			this.session = session;
			this.ts1 = ts1;
			this.ts2 = ts2;
			this.function = function;
			
			// Clear view to indicate that a job is running.
		    view.label.setText(name);
			view.selfTable.removeAll();
			view.calleeTable.removeAll();
			
			// Schedule the job; the identifier form schedules once its identifiers are set.
			if (ts2 != -1)
				schedule();
		}

		/**
		 * The progress range runs from 0 to 50 while the data is fetched and from 51 to 100 while
		 * it is aggregated. The assignment inside the argument list makes the first call
		 * setTaskRange(0, 50) and leaves tick at 50.
		 */
		protected void doCalculation(ProgressMeter meter) {
			// A fresh model is built on every run and handed to the view on the UI thread.
			selfTableData = new HashMap<QName, RowData>();
			calleeTableData = new HashMap<QName, RowData>();
			int tick = 0;
			meter.setTaskRange(tick, tick = 50);

			// Get data for the time period.
			IMemoryData data = null;
			// The data comes from one of three sources: a ts1..ts2 range, a ts1 snapshot limited
			// to the given identifiers, or a whole ts1 snapshot. In every case the meter is handed
			// on.
			if (ts2 != -1) {
				data = session.getMemoryData(ts1, ts2, true, meter);
			} else if (identifiers != null) {
				data = session.getMemoryData(ts1, new HashSet<Long>(identifiers), false, meter);
			} else {
				data = session.getMemoryData(ts1, false, meter);
			}
			meter.setTaskRange(tick + 1, tick = 100);
			// When the session returns no data, both maps stay empty and the tables are cleared.
			if( data != null ){
				// Create data model while processing data.
				while (data.next()) {
					int size = data.getSize();
					StackTrace allocationTrace = data.getAllocationTrace();
					QName className = data.getClassName();
					
					// An object without an allocation trace cannot be matched to the function, so
					// it counts in neither table.
					if (allocationTrace == null) {
						continue;
					}
	
					int count = allocationTrace.getLineCount();
					for (int line = 0; line < count; line++) {
						QName test = allocationTrace.getClassName(line);
						QName method = allocationTrace.getFunctionName(line);
						if (!function.equals(test, method)) {
							continue;
						}
						
						// Found a match, update model.
						if (line == 0) {
							// A row is created lazily the first time a class is seen; after that,
							// the counters are bumped in place.
							if (!selfTableData.containsKey(className)) {
								selfTableData.put( className, new RowData(className));
							}
							RowData rowData = selfTableData.get(className);
							rowData.instances++;
							rowData.memory += size;
						} else {
							if (!calleeTableData.containsKey(className)) {
								calleeTableData.put( className, new RowData(className));
							}
							RowData rowData = calleeTableData.get(className);
							rowData.instances++;
							rowData.memory += size;
						}
						// Break after processing the first match.
						break;
					}
				}
			}
			
			// Populate model and completed in sorted order of data.
			if (!meter.isCanceled()) {
				// Sorting happens here in the job with the comparators the view holds at this
				// moment. If the user re-sorts later, handleEvent rebuilds the order from the
				// maps.
				selfDataSet = new TreeSet<RowData>(view.selfComparator);
				selfDataSet.addAll(selfTableData.values());
				
				calleeDataSet = new TreeSet<RowData>(view.calleeComparator);
				calleeDataSet.addAll(calleeTableData.values());
			}
		}

		/**
		 * The returned Runnable swaps in the new maps before filling the tables, so later sorts
		 * and updateView use this run's data. It also tags both tables with {ts1, ts2} under
		 * "timestamps", where ts2 is -1 for snapshot and identifier runs.
		 */
		@Override
		protected Runnable doViewUpdate() {
			return new Runnable() {
				public void run() {
					view.selfTableData = selfTableData;
					view.calleeTableData = calleeTableData;
					ViewFactory.syncTableWithData(view.selfTable, selfDataSet, view.showPercentage);
					ViewFactory.syncTableWithData(view.calleeTable, calleeDataSet, view.showPercentage);
					view.selfTable.setData("timestamps", new long [] { ts1,  ts2 }); //$NON-NLS-1$
					view.calleeTable.setData("timestamps", new long [] { ts1,  ts2 }); //$NON-NLS-1$
				}
			};
		}
	}
	
    /**
     * Resets the filter state and restores saved column widths. It reads info, so setSessionInfo
     * must have been called first; a width of zero or less leaves a column at the width set in
     * setTable.
     */
    void applyTablePreferences()
    {
        filter = null;
        excludeBuiltins = false;

        String appName = 
            getClass().getName() + "," + //$NON-NLS-1$
		info.getHostName() + "," +  //$NON-NLS-1$
		info.getApplication();
        
        TableColumn[] columns = selfTable.getColumns();
        int count = selfTable.getColumnCount();
        for (int col = 0; col < count; col++)
        {
            // This key format must match the one controlResized writes, or stored widths are never
            // found.
            String id = columns[col].getText() + ",Self," + appName; //$NON-NLS-1$
            int width = preferences.getInt(id);
            if (width > 0)
            {
                columns[col].setWidth(width);
            }
        }
		columns[COLUMN_PACKAGE].setData("text", Messages.getString("ui.ObjectStats.14")); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (filter != null && !filter.isEmpty() || excludeBuiltins) {
			columns[COLUMN_PACKAGE].setText(Messages.getString("ui.ObjectStats.15")); //$NON-NLS-1$
		}

		columns = calleeTable.getColumns();
		count = calleeTable.getColumnCount();
		for (int col = 0; col < count; col++)
		{
		    String id = 
				columns[col].getText() + ",Cumulative," + appName; //$NON-NLS-1$
			int width = preferences.getInt(id);
            if (width > 0)
            {
			    columns[col].setWidth(width);
            }
		}
		columns[COLUMN_PACKAGE].setData("text", Messages.getString("ui.ObjectStats.14")); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (filter != null && !filter.isEmpty() || excludeBuiltins) {
			columns[COLUMN_PACKAGE].setText(Messages.getString("ui.ObjectStats.15")); //$NON-NLS-1$
		}
	}

    /**
     * Rebuilds both tables from the last computed maps without recalculating, using the current
     * comparators and the current showPercentage value.
     */
    protected void updateView()
    {
		// sync data with view.
		SortedSet<RowData> dataSet = new TreeSet<RowData>(selfComparator);
		dataSet.addAll(selfTableData.values());
		ViewFactory.syncTableWithData(selfTable, dataSet, showPercentage);

		dataSet = new TreeSet<RowData>(calleeComparator);
		dataSet.addAll(calleeTableData.values());
		ViewFactory.syncTableWithData(calleeTable, dataSet, showPercentage);
    }

	/**
	 * The entry point that opens the view and starts a job. timestamps[1] == -1 selects the
	 * identifier-based Controller; otherwise the ts range is used. The Controller schedules itself
	 * from its constructor, so no reference to it is kept.
	 */
	static void showObjectStatistics(IViewPart childPart, long[] timestamps,
			List<Long> identifiers, ViewFactory.Function function, Info info,
			String tableName, String className, String packageName,
			String calleeInstance, String selfInstance, String calleeMemory,
			String selfMemory) {
		
		// Show view.
		Session session = ProfilerPlugin.getDefault().getSession(info);
		ObjectStats view = (ObjectStats) ViewFactory.showView(childPart,
				"com.adobe.flash.profiler.ui.ObjectStats", info, tableName);
		// If the view could not be shown, no labels are set and no job starts.
		if (view == null) {
			return;
		}
		
		// setSessionInfo must come before applyTablePreferences, because the preference keys
		// include the host and application from info.
		view.setSessionInfo(info);
		view.applyTablePreferences();		

		// Update components with aggregate data.
		view.name.setText((packageName != null && packageName.length() != 0) ?
							(packageName + "/" + className) : className );
        view.calleeInstances.setText(calleeInstance);
        view.selfInstances.setText(selfInstance);
        view.calleeMemory.setText(calleeMemory);
        view.selfMemory.setText(selfMemory);
		
		// Start a calculator task.
		if( timestamps[1] != -1){		
			new Controller(Messages.getString("ui.ObjectStats.16"), view, session, timestamps[0], timestamps[1], function, tableName); //$NON-NLS-1$
		}
		else{
			new Controller(Messages.getString("ui.ObjectStats.16"), view, session, timestamps[0], identifiers, function, tableName); //$NON-NLS-1$			
		}
	}
	
	// Columns.
	private static final int COLUMN_CLASS = 0;
	/**
	 * These indexes tie together the column creation in setTable, the RowData text and image
	 * arrays, and the positions of the ascending flags read by RowDataComparator.
	 */
	private static final int COLUMN_PACKAGE = 1;
	private static final int COLUMN_INSTANCES = 2;
	private static final int COLUMN_BYTES = 3;

	// Data model
	static class RowData implements IRowData {
		
		/**
		 * The Controller bumps instances and memory directly. getText caches its array on the
		 * first call, so the counts must be final before a row is first shown.
		 */
		QName className;		
        long instances;
		long memory;
        Object[] toString;
        Image[] toImage;
        List<Long> identifiers;
		
		RowData(QName clsName) {
			className = clsName;
		}
		
		/**
		 * Records an object id along with the counts. identifiers stays null until the first call,
		 * so getData returns null for rows built only by incrementing the fields.
		 */
		void add(long id, int sz) {
			if (identifiers == null) {
				identifiers = new ArrayList<Long>();
			}
			identifiers.add(new Long(id));
			instances++;
			memory += sz;
		}
		
        /**
         * The array is built once and reused, so later changes to the counts are not reflected in
         * the text.
         */
        public Object[] getText() {
            if (toString == null)
            {
            	toString = new Object[4];
            	toString[COLUMN_CLASS] = (Object) className.getLocalPart();
            	toString[COLUMN_PACKAGE] = (Object) className.getNamespaceURI();
            	toString[COLUMN_INSTANCES] = new Long(instances);
            	toString[COLUMN_BYTES] = new Long(memory);
            }
            return toString;
        }

        /**
         * The package column gets an icon only when the namespace is non-null and non-empty; the
         * numeric columns never get one.
         */
        public Image[] getImage() {
            if (toImage == null)
            {
            	toImage = new Image[4];
            	toImage[COLUMN_CLASS] = classImage;
            	String packageName = className.getNamespaceURI();
                boolean noPackageName = (packageName == null || 0 == packageName.length()); 
            	toImage[COLUMN_PACKAGE] = noPackageName ? null : packageImage;
            	toImage[COLUMN_INSTANCES] = null;
            	toImage[COLUMN_BYTES] = null;
            }
            return toImage;
        }
        
        public Object getData() {
            return identifiers;
        }
        
        /**
         * The package filter is matched against the namespace, while the built-in filter is
         * matched against the local class name.
         */
        public String getFilterTarget() {
            return className.getNamespaceURI();
        }

        public String getBuiltinFilterTarget() {
            return className.getLocalPart();
        }
	}
	
	static class RowDataComparator extends ComparatorBase
	{
		private boolean sortClass;
		private boolean sortPackage;
		private boolean sortInstances;
		private boolean sortMemory;
		
		/**
		 * The flags are read by column index, and the first set flag in compare's order picks the
		 * key. For example, {false, false, false, true} compares rows by memory.
		 */
		RowDataComparator(boolean[] ascending, int sortDirection)
		{
			super(ascending, sortDirection);
			sortClass = ascending[0];
			sortPackage = ascending[1];
			sortInstances = ascending[2];
			sortMemory = ascending[3];
		}
		
		/**
		 * Compares first by instances or by memory (instances wins if both flags are set), then by
		 * package or by class name on a tie, then by the full class-name string. For example, two
		 * rows of 1024 bytes each under a memory sort tie at the first step and, with no name flag
		 * set, are ordered by their full names, so both survive in the TreeSet.
		 */
		public int compare(Object o1, Object o2)
		{
			int result = 0;
			RowData r1 = (RowData) o1;
			RowData r2 = (RowData) o2;

			if( sortInstances ) 
			{
				result = compare(r1.instances, r2.instances);
			}
			else if( sortMemory ) 
			{
				result = compare(r1.memory, r2.memory);
			}
			
			if (result == 0)
		    {
				if( sortPackage ) 
				{
					result = compare(
						r1.className.getNamespaceURI(), 
						r2.className.getNamespaceURI());
				}
				else if( sortClass ) 
				{
					result = compare(
						r1.className.getLocalPart(), 
						r2.className.getLocalPart());
				}
		    }
			
			if (result == 0)
		    {
				// This is to make sure we don't get swallowed
				// by the sorted tree set that insists on each
				// object being unique.
				result = compare(r1.className.toString(), r2.className.toString());
		    }
			
			return result;
		}
	}

    /**
     * Provides key information information to read the table column widths in preferences
     */
    @Override
	protected KeyInfo[] getPreferenceKeyInfo()
    {
        // The keys are built once and cached in keys. Slots 0 to 4 hold fixed settings, followed
        // by the self columns and then the callee columns; with four columns each, that makes 13
        // keys, with self at 5 to 8 and callee at 9 to 12.
        if ( keys == null )
        {
            TableColumn[] selfColumns = selfTable.getColumns();
            TableColumn[] calleeColumns = calleeTable.getColumns();
            int selfCount = selfTable.getColumnCount();
            int calleeCount = calleeTable.getColumnCount();
            String className = this.getClass().getName() ;
    		
            // There will be a few non-column width preference settings, so allow 5 extra settings
    		keys = new KeyInfo[ 5 + selfCount + calleeCount ];
    		String appName = 
    			className + 
    			"," + //$NON-NLS-1$
    		   	this.info.getHostName() + 
    		   	"," +   //$NON-NLS-1$
    		   	this.info.getApplication();

        	// Filter and garbage collection path settings
    		keys[0] = new KeyInfo( 
    				"com.adobe.flash.profiler.Includes," + appName, null, String.class ); //$NON-NLS-1$
    		keys[1] = new KeyInfo( 
    				"com.adobe.flash.profiler.Excludes," + appName, null, String.class ); //$NON-NLS-1$
    		keys[2] = new KeyInfo( 
    				"com.adobe.flash.profiler.Builtins," + appName, null, Boolean.class ); //$NON-NLS-1$
    		keys[3] = new KeyInfo( 
    				"com.adobe.flash.profiler.MaxGCPaths," + appName, null, Integer.class ); //$NON-NLS-1$
    		keys[4] = new KeyInfo( 
    				"com.adobe.flash.profiler.InstancePaths," + appName, null, Boolean.class ); //$NON-NLS-1$
            for ( int iCol = 0; iCol < selfCount; iCol++ )
            {
                String id = selfColumns[ iCol ].getText() + ",Self," + appName; //$NON-NLS-1$
                // The second key is built from the class name alone, without the host and
                // application.
                String oldId = selfColumns[ iCol ].getText() + ",Self," + className; //$NON-NLS-1$
                keys[ 5 + iCol ] = new KeyInfo( id, oldId, String.class );
            }
            for ( int iCol = 0; iCol < calleeCount; iCol++ )
            {
                String id = calleeColumns[ iCol ].getText() + ",Cumulative," + appName; //$NON-NLS-1$
                String oldId = calleeColumns[ iCol ].getText() + ",Cumulative," + className; //$NON-NLS-1$
                keys[ 5 + selfCount + iCol ] = new KeyInfo( id, oldId, String.class );
            }
        }
        return keys;
    }

}
