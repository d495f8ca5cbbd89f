/*
 * Shows per-function profiling figures for a time range of a session in a sortable table: calls,
 * cumulative time, self time and their per-call averages. A Controller job reads IPerformanceData
 * between two timestamps and builds one RowData per function into its own map and totals. On the
 * UI thread it swaps these into the view, fills the table and stores the timestamps on the table
 * for method statistics. updateView re-filters and re-sorts the current rows after column clicks,
 * the zero-time toggle or filter changes. Column widths persist in preferences keyed by column
 * text, view class, host and application, and the totals serve as percentage denominators.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.Session;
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
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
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

public class PerformanceProfile extends FilteredViewPart
{
	public static final String METHOD_STATISTICS = PerformanceProfile.class.getName() + ".MethodStatistics";
	public static final String OPEN_SOURCE = PerformanceProfile.class.getName() + ".OpenSource";
	public static final String FILTER = PerformanceProfile.class.getName() + ".Filter";
	public static final String SHOW_PERCENTAGE = PerformanceProfile.class.getName() + ".ShowPercentage";
	public static final String SHOW_ZERO_TIME_FUNCTIONS = PerformanceProfile.class.getName() + ".ShowZeroTimeFunctions";

	private Label label;

	Table table;

	/**
	 * Keyed by Function. The Controller replaces the whole map, and doMethodStatistics looks rows
	 * up in it by the selected item's data.
	 */
	private Map<ViewFactory.Function, RowData> tableData;

	private IRowDataComparator comparator;
	/**
	 * Sum of self times over all rows read. It is the denominator for every time column when
	 * percentages are shown.
	 */
	private int totalTime;
	private int totalCalls;
	/**
	 * While false, rows whose cumulative and self time are both zero are hidden.
	 */
	private boolean showZeroTimeFunctions = false;

	public void createPartControl(Composite parent)
	{
		Color white = ProfilerPlugin.getDefault().getWhite();

		ViewFactory.initializeActions(this);

		Composite top = ViewFactory.createComposite(parent, SWT.NONE, null);
		label = ViewFactory.createLabel(top, null, "");

		Composite composite = ViewFactory.createComposite(top, 6, white);
		table = ViewFactory.createTable(composite, new TableSelectionListener(), white, null);

		// There is one flag per column. Index 3 (cumulative time) is set and the direction is
		// SWT.DOWN, so the initial sort is descending cumulative time.
		boolean[] bySort = new boolean[7];
		bySort[3] = true; // sort by cumulative time
		comparator = new RowDataComparator(bySort, SWT.DOWN);

		tableData = new HashMap<ViewFactory.Function, RowData>();
		setTable();
		
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.PerformanceProfile");
	}

	/**
	 * Column order must match RowData.getText/getImage positions, the comparator flag indexes and
	 * getColumnDenominators.
	 */
	public void setTable()
	{
		TableColumn[] columns = new TableColumn[7];
		columns[0] = ViewFactory.createColumn(table, 400, false, true, SWT.LEFT, Messages.getString("ui.PerformanceProfile.1"));
		columns[1] = ViewFactory.createColumn(table, 200, true, true, SWT.LEFT, Messages.getString("ui.PerformanceProfile.2"));
		columns[2] = ViewFactory.createColumn(table, 100, true, true, SWT.RIGHT, Messages.getString("ui.PerformanceProfile.3"), true, null);
		columns[3] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, Messages.getString("ui.PerformanceProfile.4"), true, Messages.getString("ui.PerformanceProfile.5"));
		columns[4] = ViewFactory.createColumn(table, 125, true, true, SWT.RIGHT, Messages.getString("ui.PerformanceProfile.6"), true, Messages.getString("ui.PerformanceProfile.5"));
		columns[5] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, Messages.getString("ui.PerformanceProfile.7"), false, Messages.getString("ui.PerformanceProfile.5"));
		columns[6] = ViewFactory.createColumn(table, 125, true, true, SWT.RIGHT, Messages.getString("ui.PerformanceProfile.8"), false, Messages.getString("ui.PerformanceProfile.5"));

		TableColumnListener listener = new TableColumnListener(table, columns);
		for (int i = 0; i < 7; i++)
		{
			columns[i].addListener(SWT.Selection, listener);
			columns[i].addControlListener(listener);
		}
	}
	
	void applyTablePreferences()
	{
		// Preferences are stored per view, host and application; info must be set before this
		// runs. A key looks like "<column text>,<class name>,<host>,<application>".
		String subKey = getClass().getName() + "," + info.getHostName() + "," + info.getApplication();
		TableColumn[] columns = table.getColumns();		
		int count = table.getColumnCount();
		for (int i = 0; i < count; i++)
		{
			int value = preferences.getInt(columns[i].getText() + "," + subKey);
			// A missing or zero stored width keeps the width the column was created with.
			if (value > 0)
			{
				columns[i].setWidth(value);
			}
		}
		
		// The header text is swapped only while a package filter is non-empty or builtins are
		// excluded.
		columns[1].setData("text", Messages.getString("ui.PerformanceProfile.9")); //$NON-NLS-1$ //$NON-NLS-2$
		if ((filter != null && !filter.isEmpty()) || excludeBuiltins)
		{
			columns[1].setText(Messages.getString("ui.PerformanceProfile.10")); //$NON-NLS-1$
		}
	}

    class TableSelectionListener implements SelectionListener
    {
    	public void widgetDefaultSelected(SelectionEvent e)
    	{
    		// A double-click or Enter on a row opens method statistics for it.
    		PerformanceProfile.this.doMethodStatistics(null);
    	}
    
    	public void widgetSelected(SelectionEvent e)
    	{
    		ViewFactory.enableToolbar(toolbar, new String[] {METHOD_STATISTICS, OPEN_SOURCE, FILTER, SHOW_PERCENTAGE, SHOW_ZERO_TIME_FUNCTIONS});
    	}
    }

	void doMethodStatistics(IAction action)
	{
		// Set by the Controller's UI update, so this is null until a calculation has completed.
		long[] timestamps = (long[])table.getData("timestamps");

		// This expects at least one selected row; with none, the index throws.
		TableItem item = table.getSelection()[0];
		ViewFactory.Function f = (ViewFactory.Function)item.getData();
		// The item's data is the row's Function, so the lookup returns the RowData whose raw
		// cumulative time is passed on.
		RowData row = tableData.get(f);

		Stack<ViewFactory.Function> functionStack = new Stack<ViewFactory.Function>();
		functionStack.push(f);

		String functionName = item.getText(0);
		String packageName = item.getText(1);
		String cumulativeTime = item.getText(3);
		String selfTime = item.getText(4);
		
		MethodStats.showMethodStatistics(this, timestamps, functionStack, info, label.getText(),
    									 functionName, packageName, cumulativeTime, selfTime, row.cumulativeTime);
	}

	void doOpenSource(IAction action)
	{
		// Only a single selection opens source; otherwise nothing happens.
		TableItem item = table.getSelectionCount() == 1 ? table.getSelection()[0] : null;
		if (item == null)
			return;

		ViewFactory.Function f = (ViewFactory.Function)item.getData();
		boolean result = OpenSourceUtil.openEditor(f.getClassName(), f.getFunctionName(), info, getSite().getPage());
		if (!result)
		{
            MessageDialog.openError(getSite().getShell(), Messages.getString("ui.PerformanceProfile.11"), Messages.format("ui.PerformanceProfile.12", new Object[] {f.getFunction().toString()}));
		}
	}
	
	void doShowZeroTimeFunctions(IAction action)
	{
		// The flag toggles first. On Mac OS X, turning it on needs confirmation, and declining
		// reverts the flag and returns without refreshing.
		showZeroTimeFunctions = !showZeroTimeFunctions;
		if (showZeroTimeFunctions && System.getProperty("os.name").equals("Mac OS X") && !
				MessageDialog.openConfirm(getSite().getShell(), Messages.getString("ui.PerformanceProfile.14"), Messages.getString("ui.PerformanceProfile.15")))
		{
			showZeroTimeFunctions = false;
			return;
		}
		
		action.setToolTipText(showZeroTimeFunctions ? Messages.getString("ui.PerformanceProfile.13") : Messages.getString("ui.PerformanceProfile.14"));
		updateView();
	}

	protected void updateView()
	{
		// The TreeSet drops rows its comparator ranks equal. The comparator falls back to
		// Function.toString, so only rows with identical function strings collapse.
		SortedSet<RowData> dataSet = new TreeSet<RowData>(comparator);
		Iterator<RowData> i = tableData.values().iterator();
		while (i.hasNext())
		{
			RowData row = i.next();
			if (showZeroTimeFunctions || row.cumulativeTime > 0 || row.selfTime > 0)
				dataSet.add(row);
		}

		ViewFactory.syncTableWithData(table, dataSet, getColumnDenominators(),
									  showPercentage, filter, excludeBuiltins, maxCount);
	}

	/**
	 * Constructing a Controller sets the label and toolbar on the calling thread and immediately
	 * schedules the calculation.
	 */
	static class Controller extends Calculation
	{
		PerformanceProfile view;
		private Session session;
		long ts1;
		long ts2;
		SortedSet<RowData> dataSet;
		private Map<ViewFactory.Function, RowData> tableData = new HashMap<ViewFactory.Function, RowData>();
		private int totalTime;
		private int totalCalls;

		Controller(String message, PerformanceProfile view, Session session, long ts1, long ts2, String labelText)
		{
			super(message);
			this.view = view;
			this.session = session;
			this.ts1 = ts1;
			this.ts2 = ts2;
			this.view.label.setText(labelText);
			ViewFactory.enableToolbar(this.view.toolbar, new String[] {FILTER, SHOW_PERCENTAGE, SHOW_ZERO_TIME_FUNCTIONS});
			schedule();
		}
	
		protected void doCalculation(ProgressMeter meter)
		{
			// Progress is split: 0–50 for fetching data from the session, 51–100 for building
			// rows.
			meter.setTaskRange(0, 50);
			IPerformanceData data = session.getPerformanceData(ts1, ts2, meter);
			meter.setTaskRange(51, 100);
	
			// A null result leaves the map empty, so the table is cleared and the totals stay
			// zero.
			if (data != null)
			{
				while (data.next())
				{
					ViewFactory.Function f = new ViewFactory.Function(data.getClassName(), data.getFunctionName());
					RowData row = new RowData(f, data.getCalls(), data.getCumulativeTime(), data.getFunctionTime());
					// Rows go into this job's own map and totals, which replace the view's on the
					// UI thread in doViewUpdate.
					tableData.put(f, row);
					totalTime += row.selfTime;
					totalCalls += row.calls;
				}
			}
	
			// When cancelled, dataSet is not built and stays null.
			if (meter.isCanceled())
				return;
	
			// The view's comparator and zero-time flag are read as they are at calculation time.
			dataSet = new TreeSet<RowData>(view.comparator);
			Iterator<RowData> i = tableData.values().iterator();
			while (i.hasNext())
			{
				RowData row = i.next();
				if (view.showZeroTimeFunctions || row.cumulativeTime > 0 || row.selfTime > 0)
					dataSet.add(row);
			}
		}
	
		protected Runnable doViewUpdate()
		{
			return new Runnable()
			{
				public void run()
				{
					view.tableData = tableData;
					view.totalTime = totalTime;
					view.totalCalls = totalCalls;
					ViewFactory.syncTableWithData(view.table, dataSet, view.getColumnDenominators(),
												  view.showPercentage, view.filter, view.excludeBuiltins, view.maxCount);
					// These timestamps are what doMethodStatistics later passes to MethodStats.
					view.table.setData("timestamps", new long[] {ts1, ts2});
				}
			};
		}
	}

	/**
	 * One table row per function. It keeps raw numbers for sorting and percentages, plus cached
	 * cell text and images.
	 */
	static class RowData implements IRowData
	{
		ViewFactory.Function function;
		long calls;
		long cumulativeTime;
		long selfTime;
		double avgCumulativeTime;
		double avgSelfTime;

		Object[] toString;
		Image[] toImage;
		String className;

		RowData(ViewFactory.Function function, long calls, long cumulativeTime, long selfTime)
		{
			this.function = function;
			this.calls = calls;
			this.cumulativeTime = cumulativeTime;
			this.selfTime = selfTime;
			if (calls > 0)
			{
				// The averages are rounded to two decimals; for example, cumulative 10 over 3
				// calls gives 3.333…×100 = 333.33, which rounds to 333 and becomes 3.33. Zero
				// calls leaves both averages at 0.0.
				this.avgCumulativeTime = Math.round((double)cumulativeTime / calls * 100.0) / 100.0;
				this.avgSelfTime = Math.round((double)selfTime / calls * 100.0) / 100.0;
			}
			
			// The class name is the text before the first '.'; "Foo.bar" gives "Foo". Without a
			// dot, or with a leading dot, it stays null, and the builtin filter then gets null.
			String f = function.getFunction();
			int index = f.indexOf('.');
			if (index > 0)
				className = (f.substring(0, index)).intern();
		}

		public Object[] getText()
		{
			// Cell values are built on the first call and reused afterwards.
			if (toString == null)
			{
				toString = new Object[7];
				toString[0] = function.getFunction();
				toString[1] = function.getPackage();
				toString[2] = new Long(calls);
				toString[3] = new Long(cumulativeTime);
				toString[4] = new Long(selfTime);
				toString[5] = new Double(avgCumulativeTime);
				toString[6] = new Double(avgSelfTime);
			}
			return toString;
		}

		public Image[] getImage()
		{
			if (toImage == null)
			{
				toImage = new Image[7];
				toImage[0] = methodImage;
				String packageName = function.getPackage();
				// The package column gets an icon only when the package is non-empty.
				toImage[1] = (packageName == null || (packageName.length() == 0)) ? null : packageImage;
				toImage[2] = null;
				toImage[3] = null;
				toImage[4] = null;
				toImage[5] = null;
				toImage[6] = null;
			}
			return toImage;
		}

		public Object getData()
		{
			return function;
		}
		
		public String getFilterTarget()
		{
			return function.getPackage();
		}
		
		public String getBuiltinFilterTarget()
		{
			return className;
		}
	}

	static class RowDataComparator extends ComparatorBase
	{
		private boolean sortFunction;
		private boolean sortPackage;
		private boolean sortCalls;
		private boolean sortCumulativeTime;
		private boolean sortSelfTime;
		private boolean sortAvgCumulativeTime;
		private boolean sortAvgSelfTime;

		RowDataComparator(boolean[] bySort, int direction)
		{
			super(bySort, direction);
			sortFunction = bySort[0];
			sortPackage = bySort[1];
			sortCalls = bySort[2];
			sortCumulativeTime = bySort[3];
			sortSelfTime = bySort[4];
			sortAvgCumulativeTime = bySort[5];
			sortAvgSelfTime = bySort[6];
		}

		/**
		 * The first true flag among calls, cumulative, self, average cumulative and average self
		 * picks the numeric key. Ties then go to package or function name if that column is
		 * sorted. The last tie-break on the full function string keeps distinct functions distinct
		 * in the TreeSet.
		 */
		public int compare(Object o1, Object o2)
		{
			RowData r1 = (RowData)o1;
			RowData r2 = (RowData)o2;

			int result = 0;
			
			if (sortCalls)
				result = compare(r1.calls, r2.calls);
			else if (sortCumulativeTime)
				result = compare(r1.cumulativeTime, r2.cumulativeTime);
			else if (sortSelfTime)
				result = compare(r1.selfTime, r2.selfTime);
			else if (sortAvgCumulativeTime)
				result = compare(r1.avgCumulativeTime, r2.avgCumulativeTime);
			else if (sortAvgSelfTime)
				result = compare(r1.avgSelfTime, r2.avgSelfTime);

			if (result == 0)
			{
				if (sortPackage)
					result = compare(r1.function.getPackage(), r2.function.getPackage());
				else if (sortFunction)
					result = compare(r1.function.getFunction(), r2.function.getFunction());
			}

			if (result == 0)
				result = compare(r1.function.toString(), r2.function.toString());
			
			return result;
		}
	}

	class TableColumnListener extends TableColumnListenerBase
	{
		TableColumnListener(Table table, TableColumn[] columns)
		{
			super(table, columns);
		}

		/**
		 * The base handler builds a new comparator from the clicked column. It is copied into the
		 * view before re-sorting.
		 */
		public void handleEvent(Event event)
		{
			super.handleEvent(event);
			PerformanceProfile.this.comparator = comparator;
			updateView();
		}

		protected IRowDataComparator createComparator(boolean[] bySort, int direction)
		{
			return new RowDataComparator(bySort, direction);
		}


	    /**
	     * Each resize stores the new width under the same key format that applyTablePreferences
	     * reads, and saves the preferences immediately.
	     */
	    public void controlResized(ControlEvent e)
	    {
			TableColumn c = (TableColumn)e.getSource();
		    int width = c.getWidth();

			String subKey = PerformanceProfile.class.getName() + "," + info.getHostName() + "," + info.getApplication();
			String key = c.getText() + "," + subKey;
			preferences.setValue(key, width);
			savePreferences();
	    }
	}

	protected KeyInfo[] getPreferenceKeyInfo()
	{
		// The keys are built once and cached, so columns added later are not covered. There are
		// five fixed filter keys plus one per column; seven columns give twelve keys.
		if (keys == null)
		{
			TableColumn[] columns = table.getColumns();
			keys = new KeyInfo[5 + (columns == null ? 0 : columns.length)];

			String subKey = getClass().getName() + "," + info.getHostName() + "," + info.getApplication();

			keys[0] = new KeyInfo("com.adobe.flash.profiler.Includes," + subKey, null, String.class);
			keys[1] = new KeyInfo("com.adobe.flash.profiler.Excludes," + subKey, null, String.class);
			keys[2] = new KeyInfo("com.adobe.flash.profiler.Builtins," + subKey, null, Boolean.class);
			keys[3] = new KeyInfo("com.adobe.flash.profiler.MaxGCPaths," + subKey, null, Integer.class);
			keys[4] = new KeyInfo("com.adobe.flash.profiler.InstancePaths," + subKey, null, Boolean.class);

			if (columns != null)
			{
				int size = columns.length;
				for (int i = 0; i < size; i++)
				{
					String key = columns[i].getText() + "," + subKey;
					// The substitute key omits host and application, giving a per-view fallback
					// for the column width.
					String substitute = columns[i].getText() + "," + getClass().getName();
					keys[5 + i] = new KeyInfo(key, substitute, String.class);
				}
			}
		}

		return keys;
	}

	final long[] getColumnDenominators()
	{
		// Indexes follow table columns: name and package get 0, calls use totalCalls, and all four
		// time columns use totalTime. Without a table the array is empty, and any non-empty table
		// must have at least seven columns.
		long[] d = new long[table != null ? table.getColumnCount() : 0];
		if (d.length > 0)
		{
			d[2] = totalCalls;
			d[3] = totalTime;
			d[4] = totalTime;
			d[5] = totalTime;
			d[6] = totalTime;
		}
		return d;
	}
}
