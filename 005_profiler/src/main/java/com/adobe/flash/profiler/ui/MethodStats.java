/*
 * A profiler view that shows, for one chosen function path, which functions call it and which
 * functions it calls, in two sortable tables. showMethodStatistics opens the view, fills the
 * summary labels, records the current History and starts a Controller. The Controller queries the
 * Session for the stored time range and the functions on functionStack, builds RowData maps and
 * sorted sets in doCalculation, and installs them through the Runnable from doViewUpdate.
 * Double-clicks and the back, forward and home actions move History entries between backList,
 * current and forwardList, keeping functionStack in step. Column clicks re-sort from the stored
 * maps, and column widths are saved per host and application.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.util.Calculation;
import com.adobe.flash.profiler.util.ComparatorBase;
import com.adobe.flash.profiler.util.IRowData;
import com.adobe.flash.profiler.util.IRowDataComparator;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.OpenSourceUtil;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.TableColumnListenerBase;
import com.adobe.flash.profiler.util.ViewFactory;
import com.adobe.flash.profiler.util.ViewFactory.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * MethodStats displays details of the callers and callees of the selected function(s).
 */
public class MethodStats extends FilteredViewPart
{
	// /////////////////////////////////////////////////////////////////////////////
	//
	// Data Members
	//
	// /////////////////////////////////////////////////////////////////////////////

	private static final String JAVA_CLASS_NAME = MethodStats.class.getName();

	/**
	 * Toolbar action ids, prefixed with the class name. They are set on the actions and passed to
	 * ViewFactory.enableToolbar and enableToolbarAction to switch buttons on.
	 */
	public static final String FILTER = JAVA_CLASS_NAME + ".Filter";
	public static final String BACK = JAVA_CLASS_NAME + ".Back";
	public static final String FORWARD = JAVA_CLASS_NAME + ".Forward";
	public static final String HOME = JAVA_CLASS_NAME + ".Home";
	public static final String OPEN_SOURCE = JAVA_CLASS_NAME + ".OpenSource";
	public static final String SHOW_PERCENTAGE = JAVA_CLASS_NAME + ".ShowPercentage";
	public static final String SHOW_ZERO_TIME_FUNCTIONS = JAVA_CLASS_NAME + ".ShowZeroTimeFunctions";

	/**
	 * Holds the labelText passed to showMethodStatistics; navigation reads it back so each new
	 * query carries the same caption.
	 */
	private Label label;
	private Label name;
	private Label cumulativeTime;
	private Label selfTime;
	/**
	 * Package-private so the nested Controller and listeners can clear and refill the tables.
	 */
	Table callerTable;
	Table calleeTable;

	/**
	 * The table that last fired a selection event; getSelectedRowData and doOpenSource read from
	 * it.
	 */
	private Table selectedTable;

	/**
	 * Rows keyed by Function for the current query. The Controller's Runnable replaces both maps
	 * as a whole, and updateView and column sorting rebuild the displayed sets from them without
	 * querying again.
	 */
	private Map<Function, RowData> callerTableData;
	private Map<Function, RowData> calleeTableData;

	/**
	 * The active sort order for each table. The column listener replaces it, and the Controller
	 * builds its sets with it, so a new query keeps the user's sort.
	 */
	private IRowDataComparator callerComparator;
	private IRowDataComparator calleeComparator;

	/**
	 * When false, a row is hidden only if both its cumulative and self time are zero or less.
	 */
	private boolean showZeroTimeFunctions = false;

	/**
	 * home is set only when showMethodStatistics is called from a part other than this view. Index
	 * 0 of backList is the most recent step back, and index 0 of forwardList is the next step
	 * forward.
	 */
	private History home;
	private History current;
	private List<History> backList;
	private List<History> forwardList;

	/**
	 * Denominator for the two time columns when percentages are shown; it comes from the
	 * cumulative time of the function being viewed.
	 */
	private long totalTime;
	/**
	 * The path of functions from the starting one to the one shown, whose top is the function
	 * analysed. Every entry is sent to the session as a class and function name pair. Each back
	 * step pops one entry and each forward step pushes one.
	 */
	private Stack<Function> functionStack;

	// /////////////////////////////////////////////////////////////////////////////
	//
	// Public Methods
	//
	// /////////////////////////////////////////////////////////////////////////////

	public MethodStats()
	{
	}

	/**
	 * Creates tables showing caller/callee statistics. 
	 */
	public void createPartControl(Composite parent)
	{
		// Back and forward get drop-down buttons so a menu can list earlier or later steps; home
		// is a plain button.
		Color white = ProfilerPlugin.getDefault().getWhite();
		IToolBarManager tbMgr = getViewSite().getActionBars().getToolBarManager();
		IAction back = addDropDownButton(tbMgr, BACK, Messages.getString("ui.MethodStats.18"), "icons/e_back.gif");
		addToToolbar(back);
		IAction forward = addDropDownButton(tbMgr, FORWARD, Messages.getString("ui.MethodStats.19"), "icons/e_forward.gif");
		addToToolbar(forward);
		IAction home = addButton(tbMgr, HOME, Messages.getString("ui.MethodStats.20"), "icons/home_nav.gif");
		addToToolbar(home);

		ViewFactory.initializeActions(this);

		Composite top = ViewFactory.createComposite(parent, SWT.NONE, null);
		label = ViewFactory.createLabel(top, null, "");
		Composite composite = ViewFactory.createComposite(top, 6, white);
		createMethodStatGrid(composite);
		composite = ViewFactory.createSashForm(composite, SWT.NONE, white, SWT.VERTICAL);
		// Both tables share the same listener type; its double-click handler tells them apart by
		// comparing the event source with calleeTable.
		callerTable = ViewFactory.createTable(composite, new TableSelectionListener(), white, Messages.getString("ui.MethodStats.1"));
		calleeTable = ViewFactory.createTable(composite, new TableSelectionListener(), white, Messages.getString("ui.MethodStats.2"));
		// both tables start sorted by cumulative time, descending
		boolean[] callerFlags = new boolean[4];
		// Index 2 is the cumulative time column; RowDataComparator reads the four flags as
		// function, package, cumulative time and self time.
		callerFlags[2] = true;
		callerComparator = new RowDataComparator(callerFlags, SWT.DOWN);
		boolean[] calleeFlags = new boolean[4];
		calleeFlags[2] = true;
		calleeComparator = new RowDataComparator(calleeFlags, SWT.DOWN);
		// Start empty so updateView and sort clicks have data to work on before the first
		// Controller finishes.
		callerTableData = new HashMap<Function, RowData>();
		calleeTableData = new HashMap<Function, RowData>();
		setTable(callerTable);
		setTable(calleeTable);
		backList = new ArrayList<History>();
		forwardList = new ArrayList<History>();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.MethodStats");
	}

	// /////////////////////////////////////////////////////////////////////////////
	//
	// Non-Public Methods
	//
	// /////////////////////////////////////////////////////////////////////////////

	private IAction addDropDownButton(IToolBarManager tbMgr, String id, String text, String icon) {
		// Both helpers give the action its id and add it to the toolbar, so later enable calls can
		// find it by that id.
		IAction action = new DropDownAction(this, text, ProfilerPlugin.imageDescriptorFromPlugin("com.adobe.flash.profiler", icon));
		action.setId(id);
		tbMgr.add(action);
		return action;
	}

	private IAction addButton(IToolBarManager tbMgr, String id, String text, String icon) {
		IAction action = new SimpleAction(this, text, ProfilerPlugin.imageDescriptorFromPlugin("com.adobe.flash.profiler", icon));
		action.setId(id);
		tbMgr.add(action);
		return action;
	}

	/**
	 * A single click only updates the toolbar; a double click moves to another function and starts
	 * a new query.
	 */
	class TableSelectionListener implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent e)
		{
			selectedTable = (Table)e.getSource();
			// The time range was stored on the table by the Controller's Runnable, so the next
			// query uses the same range.
			long[] timestamps = (long[])selectedTable.getData("timestamps");
			TableItem item = selectedTable.getSelection()[0];
			Function function = (Function)item.getData();
			// This row's cumulative time becomes the new totalTime, so percentages in the next
			// view are relative to the chosen function.
			RowData row = getSelectedRowData(function);
			// Columns 0 to 3 hold function, package, cumulative and self time, and these texts
			// become the new summary labels.
			String functionName = item.getText(0);
			String packageName = item.getText(1);
			String cumulativeTime = item.getText(2);
			String selfTime = item.getText(3);
			History next;

			// if the double clicked item is from the callee table
			if (selectedTable == calleeTable) {
				// Going down into a callee. If the head of the forward list is the same function,
				// it is reused and the rest of the forward list is kept; otherwise the forward
				// list is dropped. Example: viewing A with forward [B, C], double-clicking B gives
				// back [A, …] and forward [C], while double-clicking D gives an empty forward
				// list.
				backList.add(0, current);
				functionStack.push(function);
				next = (forwardList.size() == 0)? (null) : forwardList.get(0);
				if (next != null && next.function.equals(function)) {
					current = next;
					forwardList.remove(0);
				}
				else {
					current = new History(timestamps, function, functionName, packageName, 
							cumulativeTime, selfTime, totalTime);
					forwardList.clear();
				}

			}
			else {
				// cannot go any back beyond the current top method
				if(functionStack.size()>1) {
					// Double-clicking a caller steps back up one level. Example: with stack [A, B]
					// and B shown, double-clicking A pops to [A] and moves B's entry to the
					// forward list; double-clicking some other caller X resets to stack [X] with
					// empty lists.
					functionStack.pop();
					forwardList.add(0, current); 
					current = backList.remove(0);
					// reset the history if the double clicked function does not match the top of the stack
					if (!function.equals(functionStack.peek())){
						forwardList.clear();
						backList.clear();
						functionStack.clear();
						functionStack.push(function);
					}
				}
				else {
					// With only the top function left there is nowhere to step back to, so history
					// restarts at the clicked function.
					forwardList.clear();
					backList.clear();
					functionStack.clear();
					functionStack.push(function);
				}
			}

			// Passing this view as parent keeps home and the lists; showMethodStatistics then
			// builds a fresh current entry from these same values.
			showMethodStatistics(MethodStats.this, timestamps, functionStack, info, label.getText(), 
					functionName, packageName, cumulativeTime, selfTime, row.cumulativeTime);
		}

		public void widgetSelected(SelectionEvent e)
		{
			selectedTable = (Table)e.getSource();
			// OPEN_SOURCE is in this list but not in the Controller's, so it is offered only once
			// a row has been selected. Back and forward are enabled only when their lists hold
			// entries.
			ViewFactory.enableToolbar(toolbar, new String[]{HOME, OPEN_SOURCE, FILTER, SHOW_PERCENTAGE, SHOW_ZERO_TIME_FUNCTIONS});
			if(backList.size()>0){
				ViewFactory.enableToolbarAction(toolbar, BACK, true);
			}
			if(forwardList.size()>0){
				ViewFactory.enableToolbarAction(toolbar, FORWARD, true);
			}
		}
	}

	/**
	 * Builds a two-column grid of caption and value labels for function name, cumulative time and
	 * self time.
	 */
	private void createMethodStatGrid(Composite top)
	{
		// Set up the layout:
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		Color white = ProfilerPlugin.getDefault().getWhite();

		// Create the control to hold the objects:
		Composite c = new Composite(top, SWT.NONE);
		c.setLayout(gridLayout);
		c.setLayoutData(gridData);
		c.setBackground(white);

		// Create the GUI controls:
		Label label;
		label = new Label(c, SWT.NONE);
		label.setText(Messages.getString("ui.MethodStats.3"));
		label.setBackground(white);
		name = new Label(c, SWT.NONE);
		name.setText("");
		name.setLayoutData(gridData);
		name.setBackground(white);

		label = new Label(c, SWT.NONE);
		// The trailing spaces widen this caption, and GridLayout sizes the whole caption column to
		// its widest cell.
		label.setText(Messages.getString("ui.MethodStats.4") + "                        ");
		label.setBackground(white);
		cumulativeTime = new Label(c, SWT.NONE);
		cumulativeTime.setText("");
		cumulativeTime.setLayoutData(gridData);
		cumulativeTime.setBackground(white);

		label = new Label(c, SWT.NONE);
		label.setText(Messages.getString("ui.MethodStats.5"));
		label.setBackground(white);
		selfTime = new Label(c, SWT.NONE);
		selfTime.setText("");
		selfTime.setLayoutData(gridData);
		selfTime.setBackground(white);

		// With seven labels in two columns, this empty label starts a fourth row of its own.
		label = new Label(c, SWT.NONE);
		label.setText("");
		label.setBackground(white);

	}

	/**
	 * Adds the function, package, cumulative time and self time columns, in that order, which
	 * getText, getImage and the comparator all assume.
	 */
	private void setTable(Table table)
	{
		TableColumn[] columns = new TableColumn[4];

		columns[0] = ViewFactory.createColumn(table, 400, false, true, SWT.LEFT, Messages.getString("ui.MethodStats.6"));
		columns[1] = ViewFactory.createColumn(table, 200, true, true, SWT.LEFT, Messages.getString("ui.MethodStats.7"));
		columns[2] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, 
				Messages.getString("ui.MethodStats.8"), true, Messages.getString("ui.MethodStats.10"));
		columns[3] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, 
				Messages.getString("ui.MethodStats.9"), true, Messages.getString("ui.MethodStats.10"));

		// One listener per table handles both header clicks for sorting and column resizes for
		// saving widths.
		TableColumnListener listener = new TableColumnListener(table, columns);
		for(int i=0; i<4; i++) {
			columns[i].addListener(SWT.Selection, listener);
			columns[i].addControlListener(listener);
		}

	}

	/**
	 * Restores saved column widths and sets the package column caption. Keys have the form column
	 * text, then Callers or Callees, then class name, host and application; a stored value of zero
	 * or less leaves the width from setTable.
	 */
	void applyTablePreferences()
	{
		String subKey = this.getClass().getName() + "," + info.getHostName() + "," + info.getApplication();
		TableColumn[] columns = callerTable.getColumns();
		int count = callerTable.getColumnCount();
		for(int i=0; i<count; i++) {
			int value = preferences.getInt(columns[i].getText() + ",Callers," + subKey);
			if(value > 0) {
				columns[i].setWidth(value);
			}
		}
		columns[1].setData("text", Messages.getString("ui.MethodStats.11"));
		// && binds tighter than ||, so the caption changes when a non-empty filter is set or when
		// built-ins are excluded.
		if(filter != null && !filter.isEmpty() || excludeBuiltins) {
			columns[1].setText(Messages.getString("ui.MethodStats.12"));
		}
		columns = calleeTable.getColumns();
		count = calleeTable.getColumnCount();
		for(int i=0; i<count; i++) {
			int value = preferences.getInt(columns[i].getText() + ",Callees," + subKey);
			if(value > 0) {
				columns[i].setWidth(value);
			}
		}
		columns[1].setData("text", Messages.getString("ui.MethodStats.13"));
		if(filter != null && !filter.isEmpty() || excludeBuiltins) {
			columns[1].setText(Messages.getString("ui.MethodStats.14"));
		}
	}

	/**
	 * Moves current to the front of the forward list, takes the head of the back list and pops the
	 * stack so its top matches. Does nothing when the back list is empty.
	 */
	void doBack(IAction action) {
		if(backList.size()>0) {
			functionStack.pop();
			forwardList.add(0, current);
			current = backList.remove(0);
			showMethodStatistics(MethodStats.this, current.timestamps, 
					functionStack, info, label.getText(), 
					current.functionName, current.packageName, 
					current.cumulativeTime, current.selfTime, current.totalTime);
		}
	}

	/**
	 * Adds one menu item per back entry, nearest step first, labelled with that entry's function.
	 */
	void doBackMenu(IAction action, Menu menu) {
		int size = backList.size();
		for(int i=0; i<size; i++) {
			final History h = backList.get(i);
			Action itemAction = new SimpleAction(this, h.function.toString()) {
				public void run() {
					pop(h);
					showMethodStatistics(MethodStats.this, h.timestamps, functionStack, info, 
							label.getText(), h.functionName, h.packageName, 
							h.cumulativeTime, h.selfTime, h.totalTime);
				}
				// Unwinds the back list up to the chosen entry, popping the stack once per step
				// and moving each skipped entry to the front of the forward list. Example: back
				// [B, A], current C, stack [A, B, C]; choosing A leaves stack [A], forward [B, C]
				// and current A.
				private void pop(History target) {
					functionStack.pop();
					forwardList.add(0, current);
					while(!backList.isEmpty()) {
						History h = backList.remove(0);
						// Compares by identity, not History.equals, so two entries for the same
						// function remain distinct.
						if(h == target) {
							current = h;
							break;
						}
						functionStack.pop();
						forwardList.add(0, h);
					}
				}
			};
			ActionContributionItem item = new ActionContributionItem(itemAction);
			item.fill(menu, -1);
		}
	}

	/**
	 * Mirror of doBack: takes the head of the forward list, pushes its function and puts current
	 * at the front of the back list.
	 */
	void doForward(IAction action) {
		if(forwardList.size()>0) {
			History h = forwardList.remove(0);
			functionStack.push(h.function);
			backList.add(0, current);
			current = h;
			showMethodStatistics(MethodStats.this, h.timestamps, functionStack, info, 
					label.getText(), h.functionName, h.packageName, h.cumulativeTime, 
					h.selfTime, h.totalTime);
		}
	}

	void doForwardMenu(IAction action, Menu menu) {
		int size = forwardList.size();
		for(int i=0; i<size; i++) {
			final History h = forwardList.get(i);
			Action itemAction = new SimpleAction(this, h.function.toString()) {
				public void run() {
					push(h);
					showMethodStatistics(MethodStats.this, h.timestamps, functionStack, info, 
							label.getText(), h.functionName, h.packageName, h.cumulativeTime, 
							h.selfTime, h.totalTime);
				}
				// Replays forward entries up to the chosen one, pushing each function and putting
				// each passed entry at the front of the back list. Example: current C, forward [D,
				// E]; choosing E gives back [D, C, …], current E, with D and E pushed onto the
				// stack.
				private void push(History target) {
					backList.add(0, current);
					while(!forwardList.isEmpty()) {
						History h = forwardList.remove(0);
						if(h == target) {
							functionStack.push(h.function);
							current = h;
							break;
						}
						functionStack.push(h.function);
						backList.add(0, h);
					}
				}
			};
			ActionContributionItem item = new ActionContributionItem(itemAction);
			item.fill(menu, -1);
		}
	}

	/**
	 * home stays null until the view is opened from another part, so the button then does nothing.
	 * Otherwise it drops all history and leaves only home's function on the stack.
	 */
	void doHome(IAction action) {
		if(home != null) {
			backList.clear();
			forwardList.clear();
			functionStack.clear();
			functionStack.push(home.function);
			current = home;
			showMethodStatistics(MethodStats.this, home.timestamps, functionStack, 
					info, label.getText(), home.functionName, home.packageName, 
					home.cumulativeTime, home.selfTime, home.totalTime);
		}
	}

	void doOpenSource(IAction action)
	{
		// Works only when exactly one row is selected; the row's data is the Function that names
		// the class and method to open.
		TableItem item = (selectedTable != null && selectedTable.getSelectionCount() == 1) ? 
				selectedTable.getSelection()[0] : null;
				if(item == null)
				{
					return;
				}
				Function f = (Function)item.getData();
				boolean result = OpenSourceUtil.openEditor(f.getClassName(), f.getFunctionName(), info, getSite().getPage());
				// An error dialog naming the function is shown when no editor could be opened.
				if(!result)
				{
					MessageDialog.openError(getSite().getShell(), Messages.getString("ui.MethodStats.15"),
							Messages.format("ui.MethodStats.16",
									new Object[] {f.getFunction().toString()}));
				}
	}

	void doShowZeroTimeFunctions(IAction action) 
	{
		// Toggles the setting and redisplays from the stored maps; no new session query is made.
		showZeroTimeFunctions = !showZeroTimeFunctions;
		action.setToolTipText(showZeroTimeFunctions ? Messages.getString("ui.MethodStats.21") : Messages.getString("ui.MethodStats.22"));
		updateView();
	}

	@Override
	protected void updateView()
	{
		// Rebuilds both tables from the stored maps using the current comparators, zero-time
		// setting, filter and percentage mode.
		SortedSet<RowData> dataSet = new TreeSet<RowData>(callerComparator);
		for (Iterator<RowData> i=callerTableData.values().iterator(); i.hasNext(); )
		{
			RowData row = i.next();
			if (!showZeroTimeFunctions && row.cumulativeTime <= 0 && row.selfTime <= 0)
				continue;
			dataSet.add(row);
		}
		ViewFactory.syncTableWithData(callerTable, dataSet, getColumnDenominators(),
				showPercentage, filter, excludeBuiltins, maxCount);
		dataSet = new TreeSet<RowData>(calleeComparator);
		for (Iterator<RowData> i=calleeTableData.values().iterator(); i.hasNext(); )
		{
			RowData row = i.next();
			if (!showZeroTimeFunctions && row.cumulativeTime <= 0 && row.selfTime <= 0)
				continue;
			dataSet.add(row);
		}
		ViewFactory.syncTableWithData(calleeTable, dataSet, getColumnDenominators(),
				showPercentage, filter, excludeBuiltins, maxCount);
	}

	/**
	 * One navigation point. The time texts are the formatted strings taken from the table, so they
	 * are shown again exactly as they were.
	 */
	static class History
	{
		final long[] timestamps;
		final Function function;
		final String packageName;
		final String functionName;
		final String cumulativeTime;
		final String selfTime;
		final long totalTime;
		History(long[] timestamps, Function function, String functionName, 
				String packageName, String cumulativeTime, String selfTime, long totalTime)
		{
			this.timestamps = timestamps;
			this.function = function;
			this.functionName = functionName;
			this.packageName = packageName;
			this.cumulativeTime = cumulativeTime;
			this.selfTime = selfTime;
			this.totalTime = totalTime;
		}

		/**
		 * Equality and hash use only the function, not the time range or texts.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if(obj==this) {
				return true;
			}
			if(obj instanceof History) {
				return function.equals(((History)obj).function);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return function.hashCode();
		}
	}

	/**
	 * Static so other views can open this one. When the returned view is not the caller, the call
	 * counts as a fresh start: this entry becomes home and both lists are cleared. Calls from the
	 * view itself keep the navigation history. The stack is stored by reference, so later
	 * navigation changes the caller's Stack object.
	 */
	static void showMethodStatistics(IViewPart parent, long[] timestamps, 
			Stack<Function> functionStack, Info info, String labelText, String functionName, 
			String packageName, String cumulativeTime, String selfTime, long totalTime)
	{
		Session session = ProfilerPlugin.getDefault().getSession(info);
		MethodStats view = (MethodStats)ViewFactory.showView(parent, "com.adobe.flash.profiler.ui.MethodStats", info, labelText);
		if(view != null) {
			view.setSessionInfo(info);
			view.applyTablePreferences();
			// An empty or null package shows only the function name; otherwise for example package
			// "a.b" and function "f" show as "a.b/f".
			view.name.setText(
					(packageName==null || packageName.length()==0)? functionName : packageName + "/" + functionName);
			view.cumulativeTime.setText(cumulativeTime);
			view.totalTime = totalTime;
			view.selfTime.setText(selfTime);
			view.functionStack = functionStack;
			view.current = new History(timestamps, functionStack.peek(), functionName, packageName, 
					cumulativeTime, selfTime, totalTime);
			if(parent!=view) {
				view.home = view.current;
				view.backList.clear();
				view.forwardList.clear();
			}
			// timestamps[0] and timestamps[1] are the start and end of the range, and the top of
			// the stack is the function analysed.
			new Controller(Messages.getString("ui.MethodStats.17"), view, session, timestamps[0], timestamps[1], 
					functionStack.peek(), labelText);
		}
	}

	/**
	 * One table row. Text and images are built on first request and cached, so later changes to
	 * the fields are not reflected.
	 */
	static class RowData implements IRowData
	{
		Function function;
		long cumulativeTime;
		long selfTime;
		Object[] toString;
		Image[] toImage;

		// for built-in filtering
		String className;

		RowData(Function function, long cumulativeTime, long selfTime)
		{
			this.function = function;
			this.cumulativeTime = cumulativeTime;
			this.selfTime = selfTime;

			// className is the text before the first '.', for example "Foo" from "Foo.bar"; it
			// stays null when there is no dot or the dot is the first character.
			String f = function.getFunction();
			int index = f.indexOf('.');
			if(index > 0) {
				className = f.substring(0, index);
			}
		}

		public Object[] getText()
		{
			if(toString == null) {
				toString = new Object[4];
				toString[0] = function.getFunction();
				toString[1] = function.getPackage();
				toString[2] = new Long(cumulativeTime);
				toString[3] = new Long(selfTime);
			}
			return toString;
		}

		public Image[] getImage()
		{
			if(toImage == null) {
				toImage = new Image[4];
				toImage[0] = methodImage;
				String packageName = function.getPackage();
				// The package icon is shown only when the package is non-empty; the time columns
				// have no icon.
				toImage[1] = 
					(packageName != null && packageName.length() != 0)? packageImage : null;
				toImage[2] = null;
				toImage[3] = null;
			}
			return toImage;
		}

		public Object getData()
		{
			return function;
		}

		/**
		 * Text filters match on the package, while the built-in filter matches on the class part
		 * taken in the constructor.
		 */
		public String getFilterTarget()
		{
			return function.getPackage();
		}

		public String getBuiltinFilterTarget()
		{
			return className;
		}

	}

	/**
	 * Runs one caller and callee query for the current stack and time range. The constructor
	 * prepares the view before scheduling, and results reach the tables only through doViewUpdate.
	 */
	static class Controller extends Calculation
	{
		MethodStats view;
		private Session session;
		long ts1;
		long ts2;
		SortedSet<RowData> callerDataSet;
		SortedSet<RowData> calleeDataSet;
		private Map<Function, RowData> callerTableData;
		private Map<Function, RowData> calleeTableData;

		public Controller(String message, MethodStats view, Session session, long ts1, long ts2, 
				Function function, String labelText)
		{

			super(message);
			this.view = view;
			this.session = session;
			this.ts1 = ts1;
			this.ts2 = ts2;
			this.view.label.setText(labelText);
			// Only the listed actions plus back and forward, when they have entries, are switched
			// on here; OPEN_SOURCE waits for a row selection.
			ViewFactory.enableToolbar(this.view.toolbar, new String[]{HOME, FILTER, SHOW_PERCENTAGE, SHOW_ZERO_TIME_FUNCTIONS});
			if(view.backList.size() > 0){
				ViewFactory.enableToolbarAction(this.view.toolbar, BACK, true);
			}
			if(view.forwardList.size() > 0){
				ViewFactory.enableToolbarAction(this.view.toolbar, FORWARD, true);
			}
			// Clears old rows so stale results are not shown while the query runs.
			view.callerTable.removeAll();
			view.calleeTable.removeAll();
			schedule();
		}

		protected void doCalculation(ProgressMeter meter)
		{
			// Progress is split into four quarters: fetch callers, build caller rows, fetch
			// callees, build callee rows.
			meter.setTaskRange(0, 25);
			IPerformanceData data = session.getCallerData(ts1, ts2, getClassNames(), getFunctionNames(), meter);
			// Fresh maps are built on every run and handed to the view on the UI thread.
			callerTableData = new HashMap<Function, RowData>();
			meter.setTaskRange(26, 50);
			// A null result leaves the map empty. If two results give equal Function keys, the
			// later row replaces the earlier one.
			if(data != null) {
				while(data.next()) {
					Function f = new Function(data.getClassName(), data.getFunctionName());
					callerTableData.put(f, new RowData(f, data.getCumulativeTime(), data.getFunctionTime()));
				}
			}
			// When cancelled, the sorted set is not built. The filter is the same as updateView's,
			// written in positive form.
			if(!meter.isCanceled()) {
				callerDataSet = new TreeSet<RowData>(view.callerComparator);
				for(Iterator<RowData> i=callerTableData.values().iterator(); i.hasNext(); )
				{
					RowData row = i.next();
					if(view.showZeroTimeFunctions || row.cumulativeTime > 0 || row.selfTime > 0) {
						callerDataSet.add(row);
					}
				}
			}
			meter.setTaskRange(51, 75);
			data = session.getCalleeData(ts1, ts2, getClassNames(), getFunctionNames(), meter);
			calleeTableData = new HashMap<Function, RowData>();
			meter.setTaskRange(76, 100);
			if(data != null) {
				while(data.next()) {
					Function f = new Function(data.getClassName(), data.getFunctionName());
					calleeTableData.put(f, new RowData(f, data.getCumulativeTime(), data.getFunctionTime()));
				}
			}
			if(!meter.isCanceled()) {
				calleeDataSet = new TreeSet<RowData>(view.calleeComparator);
				for(Iterator<RowData> i=calleeTableData.values().iterator(); i.hasNext(); )
				{
					RowData row = i.next();
					if(view.showZeroTimeFunctions || row.cumulativeTime > 0 || row.selfTime > 0) {
						calleeDataSet.add(row);
					}
				}
			}
		}

		/**
		 * Publishes the maps to the view so later re-sorts and updateView use this query's data,
		 * then stores the range on both tables for the double-click handler.
		 */
		protected Runnable doViewUpdate()
		{
			return new Runnable() {
				public void run() {
					view.callerTableData = callerTableData;
					view.calleeTableData = calleeTableData;
					ViewFactory.syncTableWithData(view.callerTable, callerDataSet, view.getColumnDenominators(), 
							view.showPercentage, view.filter, view.excludeBuiltins, view.maxCount);
					ViewFactory.syncTableWithData(view.calleeTable, calleeDataSet, view.getColumnDenominators(), 
							view.showPercentage, view.filter, view.excludeBuiltins, view.maxCount);
					view.callerTable.setData("timestamps", new long[]{ts1,ts2});
					view.calleeTable.setData("timestamps", new long[]{ts1,ts2});
				}
			};
		}

		/**
		 * Entries go from the bottom of the stack (index 0) to the top, and index i here pairs
		 * with index i of getFunctionNames. A null stack gives empty arrays.
		 */
		private QName[] getClassNames()
		{
			QName[] qNames = new QName[(view.functionStack==null) ? 0 : view.functionStack.size()];
			for(int i=0, len = qNames.length; i<len; i++) {
				qNames[i] = view.functionStack.get(i).getClassName();
			}
			return qNames;
		}

		private QName[] getFunctionNames()
		{
			QName[] qNames = new QName[(view.functionStack==null) ? 0 : view.functionStack.size()];
			for(int i=0, len = qNames.length; i<len; i++) {
				qNames[i] = view.functionStack.get(i).getFunctionName();
			}
			return qNames;
		}
	}

	/**
	 * Sorts by cumulative or self time (cumulative wins if both flags are set), then by package or
	 * function name, then by the full function string. The last key keeps rows with different
	 * strings from comparing equal, which a TreeSet would otherwise drop. Example: two rows both
	 * at 50 ms cumulative are ordered by their strings.
	 */
	static class RowDataComparator extends ComparatorBase
	{
		private boolean sortFunction;
		private boolean sortPackage;
		private boolean sortCumulativeTime;
		private boolean sortSelfTime;

		RowDataComparator(boolean[] flags, int direction)
		{
			super(flags, direction);
			this.sortFunction = flags[0];
			this.sortPackage = flags[1];
			this.sortCumulativeTime = flags[2];
			this.sortSelfTime = flags[3];
		}

		public int compare(Object o1, Object o2)
		{
			RowData r1 = (RowData)o1;
			RowData r2 = (RowData)o2;
			int result = 0;
			if(sortCumulativeTime) {
				result = compare(r1.cumulativeTime, r2.cumulativeTime);
			} else if(sortSelfTime) {
				result = compare(r1.selfTime, r2.selfTime);
			}
			if(result==0) {
				if(sortPackage) {
					result = compare(r1.function.getPackage(), r2.function.getPackage());
				} else if(sortFunction) {
					result = compare(r1.function.getFunction(), r2.function.getFunction());
				}
			}
			if(result==0) {
				result = compare(r1.function.toString(), r2.function.toString());
			}
			return result;
		}
	}

	/**
	 * After the base class handles a header click, copies its comparator to the matching table's
	 * field so updateView and later Controller runs keep the order, and then re-sorts from the
	 * stored map.
	 */
	class TableColumnListener extends TableColumnListenerBase
	{
		TableColumnListener(Table table, TableColumn[] columns)
		{
			super(table, columns);
		}

		public void handleEvent(Event event)
		{
			super.handleEvent(event);
			if(table == callerTable) {
				callerComparator = comparator;
				SortedSet<RowData> dataSet = new TreeSet<RowData>(comparator);
				for(Iterator<RowData> i=callerTableData.values().iterator(); i.hasNext(); )
				{
					RowData row = i.next();
					if(showZeroTimeFunctions || row.cumulativeTime > 0 || row.selfTime > 0) {
						dataSet.add(row);
					}
				}
				ViewFactory.syncTableWithData(callerTable, dataSet, getColumnDenominators(), 
						showPercentage, filter, excludeBuiltins, maxCount);
			} else {
				calleeComparator = comparator;
				SortedSet<RowData> dataSet = new TreeSet<RowData>(comparator);
				for(Iterator<RowData> i=calleeTableData.values().iterator(); i.hasNext(); )
				{
					RowData row = i.next();
					if(showZeroTimeFunctions || row.cumulativeTime > 0 || row.selfTime > 0) {
						dataSet.add(row);
					}
				}
				ViewFactory.syncTableWithData(calleeTable, dataSet, getColumnDenominators(), 
						showPercentage, filter, excludeBuiltins, maxCount);
			}
		}

		/**
		 * Lets the base class build comparators that read the four column flags in this view's
		 * column order.
		 */
		protected IRowDataComparator createComparator(boolean[] flags, int direction)
		{
			return new RowDataComparator(flags, direction);
		}

		/**
		 * Saves a width under the same key form that applyTablePreferences reads, and writes
		 * preferences on each resize.
		 */
		public void controlResized(ControlEvent e) 
		{
			TableColumn c = (TableColumn)e.getSource();
			int width = c.getWidth();
			String subKey = MethodStats.class.getName() + "," + info.getHostName() + "," + info.getApplication();
			String tableID = (c.getParent() == callerTable)? "Callers" : "Callees";
			String key = c.getText() + "," + tableID + "," + subKey;
			preferences.setValue(key, width);
			savePreferences();

		}

	}

	/**
	 * Built once and cached in keys. Layout: five filter keys, then the caller column keys, then
	 * the callee column keys; with four columns each the array has 13 slots, callers at 5 to 8 and
	 * callees at 9 to 12. Each column key also has a second key without host and application.
	 */
	protected ViewPartBase.KeyInfo[] getPreferenceKeyInfo()
	{
		if(keys == null) {
			TableColumn[] callerColumns = callerTable.getColumns();
			TableColumn[] calleeColumns = calleeTable.getColumns();
			int callerCount = callerTable.getColumnCount();
			int calleeCount = calleeTable.getColumnCount();
			String className = this.getClass().getName();
			keys = new ViewPartBase.KeyInfo[5 + callerCount + calleeCount];
			String subKey = className + "," + info.getHostName() + "," + info.getApplication();
			// Filter keys
			keys[0] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.Includes," + subKey, null, String.class);
			keys[1] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.Excludes," + subKey, null, String.class);
			keys[2] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.Builtins," + subKey, null, Boolean.class);
			keys[3] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.MaxGCPaths," + subKey, null, Integer.class);
			keys[4] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.InstancePaths," + subKey, null, Boolean.class);
			// Column size keys
			for(int i=0; i<callerCount; i++) {
				String key = callerColumns[i].getText() + ",Callers," + subKey;
				String substitute = callerColumns[i].getText() + ",Callers," + className;
				keys[5 + i] = new ViewPartBase.KeyInfo(key, substitute, String.class);
			}
			for(int i=0; i<calleeCount; i++) {
				String key = calleeColumns[i].getText() + ",Callees," + subKey;
				String substitute = calleeColumns[i].getText() + ",Callees," + className;
				keys[5 + callerCount + i] = new ViewPartBase.KeyInfo(key, substitute, String.class);
			}
		}
		return keys;
	}

	/**
	 * Sized by the callee table's column count and used for both tables. Only the two time columns
	 * are divided by totalTime; the name columns get 0. Before the tables exist the array is
	 * empty.
	 */
	final long[] getColumnDenominators()
	{
		long[] denominators = new long[calleeTable != null ? calleeTable.getColumnCount() : 0];
		if(denominators.length > 0) {
			denominators[2] = totalTime; 
			denominators[3] = totalTime; 
		}
		return denominators;
	}

	/**
	 * Any table other than the caller table is looked up in the callee map, and a function absent
	 * from the map gives null.
	 */
	private RowData getSelectedRowData(Function function)
	{
		return (selectedTable == callerTable)? 
				callerTableData.get(function) : calleeTableData.get(function);
	}

}
