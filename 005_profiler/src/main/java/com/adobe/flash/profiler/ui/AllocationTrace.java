/*
 * Builds a profiler view that totals, for each ActionScript function, the objects and bytes
 * allocated with that function on the allocation stack, and shows the totals in a sortable
 * six-column table. A Controller runs in the background. It fetches memory data from the Session
 * for a time range, a set of object identifiers or a single timestamp, and folds each object's
 * stack trace into RowData counters held in a FunctionMap. It then hands the new map and the
 * sorted rows to the view on the UI thread. The view keeps that map in tableData and re-sorts it
 * when a header is clicked or the filter changes, without recalculating. The timestamps and
 * identifiers of the last run are stored on the table, so opening ObjectStats on a selected row
 * passes the same scope along.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.util.Calculation;
import com.adobe.flash.profiler.util.ComparatorBase;
import com.adobe.flash.profiler.util.IRowData;
import com.adobe.flash.profiler.util.IRowDataComparator;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.OpenSourceUtil;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.TableColumnListenerBase;
import com.adobe.flash.profiler.util.ViewFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 *  An "allocation trace" refers to some Actionscript call-stack
 *  responsible for instantiating an object.  In other words, an
 *  allocation trace represents an Actionscript function with the expectation
 *  that the function would allocate some non-zero number of objects when run.
 *
 *  @see ObjectStats
 *
 */
public class AllocationTrace extends FilteredViewPart
{
    /**
     * Action identifiers built from the class name. The selection listener enables all four once a
     * row is selected, while a Controller enables only FILTER and SHOW_PERCENTAGE.
     */
    public static final String OPEN_OBJECT_STATS =
        AllocationTrace.class.getName() + ".OpenObjectStats";
	public static final String OPEN_SOURCE =
        AllocationTrace.class.getName() + ".OpenSource";
	public static final String FILTER = 
        AllocationTrace.class.getName() + ".Filter";
	public static final String SHOW_PERCENTAGE =
        AllocationTrace.class.getName() + ".ShowPercentage";
	
	/**
	 * Header label above the table; a Controller sets its text, and doOpenObjectStats passes it on
	 * to ObjectStats.
	 */
	private Label label;
    Table table;
    /**
     * Rows of the last finished calculation, keyed by function. The map starts empty, so
     * re-sorting or filtering before any calculation shows an empty table.
     */
    private FunctionMap tableData;
    /**
     * Current sort order, used by updateView, by the column listener and by each Controller when
     * it sorts fresh rows.
     */
    private IRowDataComparator comparator;
    
    
    /**
     * Builds the label, the table and its columns, and sets the initial sort to self memory in the
     * SWT.DOWN direction.
     */
    public void createPartControl(Composite parent)
    {
        Color white = ProfilerPlugin.getDefault().getWhite();
        ViewFactory.initializeActions(this);
        
        Composite top = ViewFactory.createComposite(parent, SWT.NONE, null);
        label = ViewFactory.createLabel(top, null, "");
        Composite composite = ViewFactory.createComposite(top, 6, white);
        table = ViewFactory.createTable(composite,
                                        new TableSelectionListener(),
                                        white,
                                        null);
        // RowDataComparator reads only indices 0 to 5, one per column; setting index 5 selects the
        // self memory column.
        boolean[] flags = new boolean[7];
        flags[5] = true;   // start sort on self memory
        comparator = new RowDataComparator(flags, SWT.DOWN);
        tableData = new FunctionMap();
        setTable();
        
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                "com.adobe.flexbuilder.help.AllocationTrace");
    }
    
    /**
     * Creates the six columns in the order that RowData.getText fills its cells: function,
     * package, cumulative instances, self instances, cumulative memory and self memory. The four
     * count columns are right aligned and marked for the summary text.
     */
    private void setTable()
    {
        TableColumn[] columns = new TableColumn[6];
        columns[0] = ViewFactory.createColumn(table,
                                              400,
                                              false,
                                              true,
                                              SWT.LEFT,
                                              Messages.getString("ui.AllocationTrace.1"));    // text
        columns[1] = ViewFactory.createColumn(table,
                                              200,
                                              true,
                                              true,
                                              SWT.LEFT,
                                              Messages.getString("ui.AllocationTrace.2"));    // text
        columns[2] = ViewFactory.createColumn(table,
                                              150,
                                              true,
                                              true,
                                              SWT.RIGHT,
                                              Messages.getString("ui.AllocationTrace.3"), // text
                                              true,  // include for summary text
                                              null);  // summary text override
        columns[3] = ViewFactory.createColumn(table,
                                              100,
                                              true,
                                              true,
                                              SWT.RIGHT,
                                              Messages.getString("ui.AllocationTrace.4"), // text
                                              true,  // include for summary text
                                              null);  // summary text override
        columns[4] = ViewFactory.createColumn(table,
                                              150,
                                              true,
                                              true,
                                              SWT.RIGHT,
                                              Messages.getString("ui.AllocationTrace.5"), // text
                                              true,  // include for summary text
                                              Messages.getString("ui.AllocationTrace.11"));    // summary text override
        columns[5] = ViewFactory.createColumn(table,
                                              100,
                                              true,
                                              true,
                                              SWT.RIGHT,
                                              Messages.getString("ui.AllocationTrace.6"), // text
                                              true,  // include for summary text
                                              Messages.getString("ui.AllocationTrace.11"));    // summary text override
        // One listener serves every column, handling both header clicks, which re-sort, and
        // resizes, which save the width as a preference.
        TableColumnListener listener = new TableColumnListener(table, columns);
        
        for ( int i=0 ; i<6 ; i++ )
        {
            columns[i].addListener(SWT.Selection, listener);
            columns[i].addControlListener(listener);
        }
    }
    
    /**
     * Restores saved column widths from keys that join the header text with the class name, host
     * and application, the same form controlResized writes. A stored value of zero or less keeps
     * the default width. It then resets the package column header, switching it to a different
     * text when a filter is set or builtins are excluded.
     */
    void applyTablePreferences(){
        String subKey = this.getClass().getName() + "," + info.getHostName() + "," + info.getApplication();
        TableColumn[] columns = table.getColumns();
        int count = table.getColumnCount();
        for ( int i=0 ; i<count ; i++ ){
            int value = preferences.getInt(columns[i].getText()+","+subKey);
            if ( value > 0 ){
                columns[i].setWidth(value);
            }
        }

        // reset header to startup settings
        columns[1].setData("text", Messages.getString("ui.AllocationTrace.7"));
        if((filter != null && !filter.isEmpty()) || excludeBuiltins){
        	columns[1].setText(Messages.getString("ui.AllocationTrace.8"));			
		}
    }
    
    /**
     * A default selection, such as a double click, opens ObjectStats for the row; a plain
     * selection enables the toolbar actions that need a row.
     */
    class TableSelectionListener implements SelectionListener
    {
        public void widgetDefaultSelected(SelectionEvent event)
        {
            doOpenObjectStats(null);
        }
        
        public void widgetSelected(SelectionEvent event)
        {
            ViewFactory.enableToolbar(toolbar,
                                      new String[]{OPEN_OBJECT_STATS,
                                                   OPEN_SOURCE,
                                                   FILTER,
                                                   SHOW_PERCENTAGE});
        }
    }

    /**
     * Works only when exactly one row is selected. The row data is the ViewFactory.Function that
     * RowData.getData returned, and its class and function names locate the source. An error
     * dialog naming the function appears when no editor could be opened.
     */
    void doOpenSource(IAction action)
    {
        TableItem item = table.getSelectionCount() == 1 ? table.getSelection()[0] : null;
        if ( item == null )
            return;
        
        ViewFactory.Function f = (ViewFactory.Function)item.getData();
        boolean result = OpenSourceUtil.openEditor(f.getClassName(),
                                                   f.getFunctionName(),
                                                   info,
                                                   getSite().getPage());
        if ( result == false )
        {
            String title = Messages.getString("ui.AllocationTrace.9");
            String message = Messages.format("ui.AllocationTrace.10", new Object[]{f.getFunction().toString()});
            MessageDialog.openError(getSite().getShell(), title, message);
        }
    }
    
    /**
     * Hands ObjectStats the scope of the last calculation (the timestamps and identifiers a
     * Controller stored on the table), the row's Function, the label text and the six displayed
     * cell strings. Does nothing unless exactly one row is selected.
     */
    void doOpenObjectStats(IAction action)
    {
        long[] timestamps = (long[])table.getData("timestamps");
        @SuppressWarnings("unchecked")
		List<Long> identifiers = (List<Long>)table.getData("identifiers");
        TableItem item = table.getSelectionCount() == 1 ? table.getSelection()[0] : null;
        if ( item == null )
            return;
        
        ViewFactory.Function function = (ViewFactory.Function)item.getData();
        String functionName = item.getText(0);
        String packageName = item.getText(1);
        String cumulativeInstances = item.getText(2);
        String selfInstances = item.getText(3);
        String cumulativeMemory = item.getText(4);
        String selfMemory = item.getText(5);
        ObjectStats.showObjectStatistics(this,
        		                         timestamps,
        		                         identifiers,
                                         function,
                                         info,
                                         label.getText(),
                                         functionName,
                                         packageName,
                                         cumulativeInstances,
                                         selfInstances,
                                         cumulativeMemory,
                                         selfMemory);
    }
    
    /**
     * Re-sorts and redisplays the rows already held, using the current percentage, filter, builtin
     * and max count settings; the session is not queried.
     */
    @Override
	protected void updateView()
    {
        SortedSet<IRowData> dataSet;
        dataSet = new TreeSet<IRowData>(comparator);
        dataSet.addAll(tableData.values());
        ViewFactory.syncTableWithData(table,
                                      dataSet,
                                      showPercentage,
                                      filter,
                                      excludeBuiltins,
                                      maxCount);
    }

    /**
     * Background calculation that builds a new FunctionMap from session memory data and publishes
     * it to the view. dataSet and tableData stay null until a run finishes without being canceled.
     */
    static class Controller extends Calculation
    {
    	AllocationTrace view;
        private Session session;
        long timestamp1;
        long timestamp2;
        SortedSet<IRowData> dataSet;
        List<Long> identifiers;
        FunctionMap tableData;
        
        /**
         * Time range form: it shows labelText, enables only the filter and percentage actions
         * because no row is selected yet, and schedules at once when timestamp2 is not -1. A value
         * of -1 passed here leaves the job unscheduled.
         */
        Controller(final String message,
                   final AllocationTrace view,
                   final Session session,
                   final long timestamp1,
                   final long timestamp2,
                   final String labelText)
        {
            super(message);
            ViewFactory.enableToolbar(view.toolbar,
                                      new String[]{FILTER,
            									   SHOW_PERCENTAGE});
            this.view = view;
            this.session = session;
            this.timestamp1 = timestamp1;
            this.timestamp2 = timestamp2;
            this.view.label.setText(labelText);
            // The identifier form schedules once its identifiers are set.
            if (timestamp2 != -1)
                schedule();
        }
        
        /**
         * Identifier form: it passes -1 as timestamp2 so the delegated constructor does not
         * schedule, then sets identifiers before scheduling. This way doCalculation takes the
         * identifier branch and not the single-timestamp branch.
         */
        Controller(final String message,
                final AllocationTrace view,
                final Session session,
                final long timestamp1,
                final List<Long> identifiers,
                final String labelText)
     {
         this(message, view, session, timestamp1, -1, labelText);
         this.identifiers = identifiers;
         schedule();
     }

        @SuppressWarnings("unchecked")
		protected void doCalculation(ProgressMeter meter)
        {
            // A fresh map is built on every calculation and handed to the view on the UI thread,
            // so rows never accumulate across runs.
            FunctionMap map = new FunctionMap();
            // The fetch uses the first half of the progress range and the aggregation uses the
            // second half.
            meter.setTaskRange(0, 50); // 50% task range
            
            IMemoryData data = null;
            
            // There are three scopes: two timestamps when timestamp2 is set, otherwise the listed
            // identifiers at timestamp1, otherwise everything at timestamp1.
            if ( timestamp2 != -1 )
            {
                data = session.getMemoryData(timestamp1, timestamp2, true, meter);
            }
            else if (identifiers != null)
            {
                // The identifiers go into a HashSet for the query, while the list itself is kept
                // for the table data.
                data = session.getMemoryData(timestamp1, new HashSet<Long>(identifiers), false, meter);
            }
            else
            {
            	data = session.getMemoryData(timestamp1, false, meter);
            }
            
            meter.setTaskRange(51, 100); // 50% task range
            
            if ( data != null )
            {
                // Records which functions have already received the current object's cumulative
                // count; it is cleared after each object.
                FunctionSet functionSet = new FunctionSet();
                while ( data.next() )
                {
                    int size = data.getSize();
                    StackTrace stackTrace = data.getAllocationTrace();
                    if ( stackTrace != null )
                    {
                        int count = stackTrace.getLineCount();
                        for ( int i=0 ; i<count ; i++ )
                        {
                            QName callerClass = stackTrace.getClassName(i);
                            QName callerFunction = stackTrace.getFunctionName(i);
                            // The lookup fills the map's scratch key, so a new Function is created
                            // to serve as the stored key and the scratch key is never stored.
                            if ( map.containsKey(callerClass, callerFunction) == false )
                            {
                                ViewFactory.Function f = new ViewFactory.Function(callerClass, callerFunction);
                                map.put(f, new RowData(f));
                            }
                            
                            RowData row = map.get(callerClass, callerFunction);
                            // Frame 0 is the function that made the allocation, so only it
                            // receives the self counts.
                            if ( i == 0 ) // self
                            {
                                row.selfInstances++;
                                row.selfMemory = row.selfMemory + size;
                            }
                            // Each distinct function on the stack counts the object once toward
                            // its cumulative totals, even when recursion lists it several times.
                            // Example: a 32-byte object with stack A, B, A gives A self 1 and 32
                            // bytes, A cumulative 1 and 32 bytes, and B cumulative 1 and 32 bytes;
                            // the second A adds nothing.
                            if ( functionSet.contains(row.functionName) == false ) //cumulative
                            {
                                row.cumulativeInstances++;
                                row.cumulativeMemory = row.cumulativeMemory + size;
                                functionSet.add(row.functionName);
                            }
                        }
                    }
                    functionSet.clear();
                }
            }
            
            // A canceled run leaves dataSet and tableData unset, so doViewUpdate keeps the view's
            // previous map.
            if ( meter.isCanceled() == false )
            {
                // Rows are sorted here, off the UI thread, with the view's comparator, so the UI
                // thread only has to sync the table.
                dataSet = new TreeSet<IRowData>(view.comparator);
                dataSet.addAll(map.values());
                tableData = map;
            }
        }

        /**
         * Runs on the UI thread. It swaps in the new map, refreshes the table with the view's
         * current settings, and stores the timestamps (timestamp2 is -1 for the identifier form)
         * and the identifiers for doOpenObjectStats.
         */
        @Override
		protected Runnable doViewUpdate()
        {
            return new Runnable(){
                @SuppressWarnings("unchecked")
				public void run()
                {
                    if ( tableData != null )
                        view.tableData = tableData;
                    ViewFactory.syncTableWithData(view.table,
                                                  dataSet,
                                                  view.showPercentage,
                                                  view.filter,
                                                  view.excludeBuiltins,
                                                  view.maxCount);
                    view.table.setData("timestamps", new long[]{timestamp1, timestamp2});
                    view.table.setData("identifiers", identifiers);
                }
            };
        }
    }
    
    /**
     * HashMap keyed by Function, with lookups by class and function QName. Each lookup fills one
     * shared scratch Function, so lookups allocate nothing. They must not run on one map from two
     * threads at once, and the scratch key must never be stored.
     */
    static class FunctionMap extends HashMap<ViewFactory.Function, RowData>
    {
        private static final long serialVersionUID = 1L;
        private ViewFactory.Function f = new ViewFactory.Function();
        
        public boolean containsKey(QName className, QName functionName)
        {
            f.setFunction(className, functionName);
            return containsKey(f);
        }
        
        public RowData get(QName className, QName functionName)
        {
            f.setFunction(className, functionName);
            return get(f);
        }
    }

    /**
     * HashSet of Function with the same scratch-key lookup by class and function QName.
     */
    static class FunctionSet extends HashSet<ViewFactory.Function>
    {
        private static final long serialVersionUID = 1L;
        private ViewFactory.Function f = new ViewFactory.Function();
        
        public boolean contains(QName className, QName functionName)
        {
            f.setFunction(className, functionName);
            return contains(f);
        }
    }

    /**
     * One table row: its counters are filled during doCalculation, and its display arrays are
     * built lazily afterwards.
     */
    static class RowData
    implements IRowData
    {
        ViewFactory.Function functionName;
        long cumulativeInstances;
        long selfInstances;
        long cumulativeMemory;
        long selfMemory;
        Object[] text;
        Image[] images;
        String className;
        
        /**
         * className is the part of the function text before the first dot, so "Foo.bar" gives
         * "Foo". With no dot, or with a dot in first place, it stays null. It is the target of the
         * builtin filter.
         */
        RowData(ViewFactory.Function functionName)
        {
            this.functionName = functionName;
            // get the class name from the fully qualified function name
            String f = functionName.getFunction();
            int index = f.indexOf('.');
            if(index > 0) {
                className = f.substring(0, index);
            }
        }
        
        /**
         * The cell array is built on the first call and cached, so counters changed afterwards
         * would not show. Rows reach the table only after doCalculation has finished counting.
         */
        public Object[] getText()
        {
            if ( text == null )
            {
                text = new Object[6];
                text[0] = functionName.getFunction();
                text[1] = functionName.getPackage();
                text[2] = new Long(cumulativeInstances);
                text[3] = new Long(selfInstances);
                text[4] = new Long(cumulativeMemory);
                text[5] = new Long(selfMemory);
            }
            return text;
        }
        
        /**
         * Puts the method icon on the function cell and the package icon on the package cell only
         * when the package is non-empty; count cells get no icon. The array is cached like
         * getText.
         */
        public Image[] getImage()
        {
            if ( images == null )
            {
                images = new Image[6];
                images[0] = methodImage;
                String packageName = functionName.getPackage();
                images[1] = packageName == null || packageName.length() == 0
                            ? null
                            : packageImage;
                images[2] = null;
                images[3] = null;
                images[4] = null;
                images[5] = null;
            }
            return images;
        }
        
        public Object getData()
        {
            return functionName;
        }
        
        /**
         * The user filter matches against the package, while the builtin filter matches against
         * className.
         */
        public String getFilterTarget()
        {
            return functionName.getPackage();
        }
        
        public String getBuiltinFilterTarget()
        {
            return className;
        }
    }
    
    /**
     * Sorts by the first selected count column, then by package or function name, then by the
     * Function's toString. Example with self memory selected: rows of 64 and 32 bytes order by
     * those values. Two rows of 32 bytes fall through to the toString tie breaker, because the
     * name flags are false.
     */
    static class RowDataComparator
    extends ComparatorBase
    {
        private boolean sortFunction;
        private boolean sortPackage;
        private boolean sortCumulativeInstances;
        private boolean sortSelfInstances;
        private boolean sortCumulativeMemory;
        private boolean sortSelfMemory;
        
        /**
         * Flags at indices 0 to 5 follow the column order: function, package, cumulative
         * instances, self instances, cumulative memory and self memory.
         */
        RowDataComparator(boolean[] flags, int direction)
        {
            super(flags, direction);
            this.sortFunction = flags[0];
            this.sortPackage = flags[1];
            this.sortCumulativeInstances = flags[2];
            this.sortSelfInstances = flags[3];
            this.sortCumulativeMemory = flags[4];
            this.sortSelfMemory = flags[5];
        }
        
        public int compare(Object o1, Object o2)
        {
            RowData r1 = (RowData)o1;
            RowData r2 = (RowData)o2;
            int result = 0;
            if ( sortCumulativeInstances )
                result = compare(r1.cumulativeInstances, r2.cumulativeInstances);
            else if ( sortSelfInstances )
                result = compare(r1.selfInstances, r2.selfInstances);
            else if ( sortCumulativeMemory )
                result = compare(r1.cumulativeMemory, r2.cumulativeMemory);
            else if ( sortSelfMemory )
                result = compare(r1.selfMemory, r2.selfMemory);
            if ( result != 0 )
                return result;
            if ( sortPackage )
            {
                result = compare(r1.functionName.getPackage(), r2.functionName.getPackage());
            }
            else if ( sortFunction )
            {
                result = compare(r1.functionName.getFunction(), r2.functionName.getFunction());
            }
            
            // Use tie breaker if the comparison is equal
            // Necessary because SortedSet does not allow rows that compare the same
            if ( result == 0 )
                result = compare(r1.functionName.toString(), r2.functionName.toString());
            return result;
        }
    }
    
    /**
     * Handles header clicks and column resizes for this view; createComparator supplies a
     * RowDataComparator for the given flags and direction.
     */
    class TableColumnListener
    extends TableColumnListenerBase
    {
        TableColumnListener(Table table, TableColumn[] columns)
        {
            super(table, columns);
        }
        
        /**
         * After the base class handles the event, it rebuilds the sorted set from the rows already
         * held in tableData, so a header click re-sorts without recalculating.
         */
        @Override
		public void handleEvent(Event event)
        {
            super.handleEvent(event);
            SortedSet<IRowData> dataSet = new TreeSet<IRowData>(comparator);
            dataSet.addAll(tableData.values());
            ViewFactory.syncTableWithData(table,
                                          dataSet,
                                          showPercentage,
                                          filter,
                                          excludeBuiltins,
                                          maxCount);        
        }
        
        @Override
		protected IRowDataComparator createComparator(boolean[] flags, int direction)
        {
            return new RowDataComparator(flags, direction);
        }
               
        /**
         * Stores the width under the same key form that applyTablePreferences reads, and saves the
         * preferences on every resize event.
         */
        public void controlResized(ControlEvent event){
	         // save column size as user preference with class name. 
        	 TableColumn c = (TableColumn)event.getSource();
	         int width = c.getWidth(); 
	         
             String subKey = AllocationTrace.class.getName() + "," + info.getHostName() + "," + info.getApplication();
             String key = c.getText()+","+subKey;
             preferences.setValue(key, width);
	     	 savePreferences();  
	    }        
    }
    
    
    /**
     * Builds the preference keys for the filters and the column widths
     * of this view.
     */
    @Override
    protected KeyInfo[] getPreferenceKeyInfo()
    {
        // The keys are built once and cached, so the table columns must exist before the first
        // call. Five filter and path keys come first, then one key per column; with six columns
        // the array holds eleven entries.
        if ( keys == null )
        {
            TableColumn[] columns = table.getColumns();
            keys = new KeyInfo[5 + (columns == null ? 0 : columns.length)];
            String subKey = this.getClass().getName() + "," + info.getHostName() + "," + info.getApplication();
            keys[0] = new KeyInfo(Constants.INCLUDES_FILTER + "," + subKey, null, String.class);
            keys[1] = new KeyInfo(Constants.EXCLUDES_FILTER + "," + subKey , null, String.class);
            keys[2] = new KeyInfo(Constants.BUILTIN_FILTER + "," + subKey , null, Boolean.class);
            keys[3] = new KeyInfo(Constants.MAX_GC_PATHS + "," + subKey, null, Integer.class);
            keys[4] = new KeyInfo(Constants.ALL_INSTANCE_PATHS + "," + subKey, null, Boolean.class);
            if ( columns != null )
            {
                int size = columns.length;
                for ( int i=0 ; i<size ; i++ )
                {
                    // must be unique across the table                 
                    String key = columns[i].getText() + "," + subKey;
                    // substitute built-in value
                    String substitute = columns[i].getText() + "," + this.getClass().getName();
                    // Each column key gets a substitute made of the header text plus the class
                    // name only, without host and application.
                    keys[5+i] = new KeyInfo(key, substitute, String.class);
                }
            }
        }
        return keys;
    }    
}
