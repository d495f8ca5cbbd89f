/*
 * Provides the common part of memory snapshot views: a label over a five-column table (class,
 * package, then three right-aligned numeric columns) fed by a map from QName to aggregated
 * RowData. ControllerBase runs as a Calculation. doCalculation reads IMemoryData off the UI thread
 * into a fresh map and a sorted set, and doViewUpdate later hands both to the view. Clicking a
 * column header replaces the view's comparator and re-sorts the existing map without reloading.
 * Resizing a column stores its width under a key of column text, view class, host and application,
 * and applyTablePreferences reads the same key back.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.QName;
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
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.action.IAction;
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

abstract class MemorySnapshotBase extends FilteredViewPart {
	protected Label label;
	protected Table table;
	/**
	 * Holds one RowData per class; a controller run replaces the whole map rather than updating
	 * it.
	 */
	protected Map<QName, RowData> tableData;
	protected IRowDataComparator comparator;
	
	MemorySnapshotBase() {
	}

	public void dispose() {
		// dispose relies on createPartControl having created the map.
		tableData.clear();
		super.dispose();
	}

	public void createPartControl(Composite parent) {
		Color white = ProfilerPlugin.getDefault().getWhite();
		ViewFactory.initializeActions(this);
		Composite top = ViewFactory.createComposite(parent, 0, null);
		label = ViewFactory.createLabel(top, null, "");
		Composite composite = ViewFactory.createComposite(top, 6, white);
		table = ViewFactory.createTable(composite, getSelectionListener(), white, null);
		// Only flag index 3 is set, so rows first sort by the memory column, passed SWT.DOWN as
		// the direction.
		comparator = new RowDataComparator(new boolean[] { false, false, false, true, false }, 
				SWT.DOWN);
		tableData = new HashMap<QName, RowData>();
		setTable();
	}

	private void setTable()
	{
		TableColumn[] columns = new TableColumn[5];
		columns[0] = ViewFactory.createColumn(table, 500, false, true, SWT.LEFT, Messages.getString("ui.MemorySnapshotBase.1"));
		columns[1] = ViewFactory.createColumn(table, 250, true, true, SWT.LEFT, Messages.getString("ui.MemorySnapshotBase.2"));
		columns[2] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, Messages.getString("ui.MemorySnapshotBase.3"), true, null);
		columns[3] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, Messages.getString("ui.MemorySnapshotBase.4"), true, Messages.getString("ui.MemorySnapshotBase.5"));
		columns[4] = ViewFactory.createColumn(table, 150, true, true, SWT.RIGHT, Messages.getString("ui.MemorySnapshotBase.8"), true, Messages.getString("ui.MemorySnapshotBase.9"));
		TableColumnListener listener = new TableColumnListener(table, columns);
		
		for (int i = 0; i < columns.length; i++)
		{
			// The same listener handles header clicks (re-sort) and resizes (persist width) for
			// every column.
			columns[i].addListener(SWT.Selection, listener);
			columns[i].addControlListener(listener);
		}
	}

	void applyTablePreferences()
	{
		// For example, the key for a column becomes "<column text>,<view
		// class>,<host>,<application>", the same form controlResized writes.
		String subKey = this.getClass().getName() + "," + info.getHostName() + "," + info.getApplication();
		TableColumn[] columns = table.getColumns();
		int count = table.getColumnCount();
		
		for (int i = 0; i < count; i++)
		{
			int value = preferences.getInt(columns[i].getText() + "," + subKey);
			
			// Stored values of zero or below leave the width the column was created with.
			if (value > 0)
				columns[i].setWidth(value);
		}
			
		columns[1].setData("text", Messages.getString("ui.MemorySnapshotBase.6"));
		
		// The package column header switches to another message whenever a package filter is set
		// or builtins are excluded.
		if ( (filter != null && !filter.isEmpty()) || excludeBuiltins)
			columns[1].setText(Messages.getString("ui.MemorySnapshotBase.7"));
	}

	

	protected abstract SelectionListener getSelectionListener();


	abstract class TableSelectionListenerBase implements SelectionListener
	{
		abstract public void widgetSelected(SelectionEvent e);

		/**
		 * A default selection opens the object references of the selected row.
		 */
		public void widgetDefaultSelected(SelectionEvent e)
		{
			doObjectReferences(null);
		}
	}

	void doObjectReferences(IAction action)
	{
		// This expects a prior view update to have set the timestamp and at least one selected
		// row; only the first selected row is used.
		long ts = (Long)table.getData("timestamp");
		TableItem item = table.getSelection()[0];
		List<Long> identifiers = (List<Long>)item.getData();
		ObjectReferences.showObjectReferences(this, info, ts, identifiers, label.getText(), null);
	}

	
	/**
	 * Re-sorts the rows already loaded using the current comparator; no memory data is read again.
	 */
	protected void updateView()
	{
		SortedSet<RowData> dataSet = new TreeSet<RowData>(comparator);
		dataSet.addAll(tableData.values());
		ViewFactory.syncTableWithData(table, dataSet, showPercentage, filter, excludeBuiltins,
				maxCount);
	}

	
	abstract static class ControllerBase extends Calculation
	{
		protected MemorySnapshotBase view;
		protected SortedSet<RowData> dataSet;
		protected Map<QName, RowData> tableData;
		
		ControllerBase(String message, MemorySnapshotBase view, String labelText)
		{
			super(message);
			this.view = view;
			this.view.label.setText(labelText);
		}
		
		protected abstract IMemoryData getMemoryData(ProgressMeter meter);
		
		protected void doCalculation(ProgressMeter meter)
		{
			// Loading the data reports progress over 0–50 and grouping it over 51–100.
			if (meter != null)
				meter.setTaskRange(0, 50);
			
			IMemoryData data = getMemoryData(meter);
			// A fresh map is built on every run and handed to the view on the UI thread.
			tableData = new HashMap<QName, RowData>();
			
			if (meter != null)
				meter.setTaskRange(51, 100);
					
			if (data != null)
			{
				while (data.next())
				{
					QName className = data.getClassName();
					long id = data.getIdentifier();
					int size = data.getSize();
					int retainedSize = data.getRetainedSize();
					RowData rowData = null;
						
					// For example, three Foo objects of size 40, 40 and 64 with retained sizes 40,
					// 80 and 64 yield one row: 3 instances, memory 144, total 184.
					if (!tableData.containsKey(className))
					{
						rowData = new RowData(className);
						tableData.put(className, rowData);
					}
					else
						rowData = tableData.get(className);
						
					rowData.add(id, size, retainedSize);
				}
			}
			
			// After a cancel, the sorted set is not rebuilt and keeps whatever value it had
			// before.
			if (meter == null || !meter.isCanceled())
			{
				// The view's comparator is read here, so a header click made during loading still
				// decides the order.
				dataSet = new TreeSet<RowData>(view.comparator);
				dataSet.addAll(tableData.values());
			}
		}
	
		protected Runnable doViewUpdate()
		{
			return new Runnable() {
				public void run()
				{
					view.tableData = tableData;
					ViewFactory.syncTableWithData(view.table, dataSet, view.showPercentage,
						view.filter, view.excludeBuiltins, view.maxCount);
				}
			};
		}
	}

	

	/**
	 * Aggregates every object of one class: their identifiers, the instance count and the summed
	 * size and retained size.
	 */
	static class RowData implements IRowData
	{
		QName className;
		long instances;
		long memory;
		long totalMemory;
		Object[] text;
		Image[] images;
		List<Long> identifiers;

		RowData(QName className)
		{
			this.className = className;
		}

		
		void add(long identifier, int size, int total)
		{
			if (identifiers == null)
				identifiers = new ArrayList<Long>();
			
			identifiers.add(new Long(identifier));
			instances++;
			// The totals are kept as long, so summing many int sizes does not overflow.
			memory += size;
			totalMemory += total;
		}

		public Object[] getText()
		{
			// The cells are built once on first request and cached, so they show the counts as
			// they were at that moment.
			if (text == null)
			{
				text = new Object[5];
				text[0] = className.getLocalPart();
				text[1] = className.getNamespaceURI();
				text[2] = new Long(instances);
				text[3] = new Long(memory);
				text[4] = new Long(totalMemory);
			}
			
			return text;
		}

		public Image[] getImage()
		{
			if (images == null)
			{
				// The class icon always goes in column 0; the package icon goes in column 1 only
				// when the namespace is non-empty.
				images = new Image[4];
				images[0] = FilteredViewPart.classImage;
				String packageName = className.getNamespaceURI();
				
				images[1] = (packageName == null || packageName.length() == 0) ? null :
					FilteredViewPart.packageImage;
				
				images[2] = null;
				images[3] = null;				
			}

			return images;
		}

		public Object getData()
		{
			return identifiers;
		}

		/**
		 * Package filters match the namespace, while builtin exclusion tests the class local part.
		 */
		public String getFilterTarget()
		{
			return className.getNamespaceURI();
		}
	
		public String getBuiltinFilterTarget()
		{
			return className.getLocalPart();
		}
	}
	
	

	
	static class RowDataComparator extends ComparatorBase
	{
		private boolean sortClass;
		private boolean sortPackage;
		private boolean sortInstances;
		private boolean sortMemory;
		private boolean totalMemory;

		RowDataComparator(boolean[] sort, int direction)
		{
			super(sort, direction);
			sortClass = sort[0];
			sortPackage = sort[1];
			sortInstances = sort[2];
			sortMemory = sort[3];
			totalMemory = sort[4];
		}

		public int compare(Object d1, Object d2)
		{
			RowData r1 = (RowData)d1;
			RowData r2 = (RowData)d2;
			int result = 0;

			// The first set flag among instances, memory and total picks the primary key. Package
			// or class name then breaks ties, and the full name string is the last tie-break. This
			// matters because a TreeSet built with this comparator keeps only one of any rows that
			// compare equal.
			if (sortInstances)
				result = compare(r1.instances, r2.instances);
			else if (sortMemory)
				result = compare(r1.memory, r2.memory);
			else if (totalMemory)
				result = compare(r1.totalMemory, r2.totalMemory);
			
			if (result == 0)
			{
				if (sortPackage)
					result = compare(r1.className.getNamespaceURI(), r2.className.getNamespaceURI());
				else if (sortClass)
					result = compare(r1.className.getLocalPart(), r2.className.getLocalPart());
			}
			
			if (result == 0)
				result = compare(r1.className.toString(), r2.className.toString());
			
			return result;
		}
	}
	
	

	
	class TableColumnListener extends TableColumnListenerBase
	{
		TableColumnListener(Table table, TableColumn[] columns)
		{
			super(table, columns);
		}
		
		public void handleEvent(Event event)
		{
			super.handleEvent(event);
			// Once the base listener has handled the event, its comparator becomes the view's, and
			// the view is re-sorted.
			MemorySnapshotBase.this.comparator = this.comparator;
			MemorySnapshotBase.this.updateView();
		}

		protected IRowDataComparator createComparator(boolean[] sort, int direction)
		{ 
			return new RowDataComparator(sort, direction);
		}

		
		/**
		 * Every resize writes the new width and saves the preferences immediately.
		 */
		public void controlResized(ControlEvent e)
		{
			TableColumn c = (TableColumn)e.getSource();
			int width = c.getWidth();
			String subKey = MemorySnapshotBase.this.getClass().getName() + "," + 
				MemorySnapshotBase.this.info.getHostName() + "," +
				MemorySnapshotBase.this.info.getApplication();
			String key = c.getText() + "," + subKey;
			MemorySnapshotBase.this.preferences.setValue(key, width);
			MemorySnapshotBase.this.savePreferences();
		}
	}

	

		
	/**
	 * Builds the keys once and caches them: five fixed filter and path keys, then one width key
	 * per column, so five columns give ten entries.
	 */
	protected ViewPartBase.KeyInfo[] getPreferenceKeyInfo()
	{
		if (keys == null)
		{
			TableColumn[] columns = table.getColumns();
			keys = new ViewPartBase.KeyInfo[5 + (columns == null ? 0 : columns.length)];
			String subKey = this.getClass().getName() + "," + info.getHostName() + "," + info.getApplication();
			keys[0] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.Includes" + "," + subKey, null, String.class);
			keys[1] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.Excludes" + "," + subKey, null, String.class);
			keys[2] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.Builtins" + "," + subKey, null, Boolean.class);
			keys[3] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.MaxGCPaths" + "," + subKey, null, Integer.class);
			keys[4] = new ViewPartBase.KeyInfo("com.adobe.flash.profiler.InstancePaths" + "," + subKey, null, Boolean.class);
	
			if (columns != null)
			{
				int size = columns.length;
				
				for (int i = 0; i < size; i++)
				{
					String key = columns[i].getText() + "," + subKey;
					// Each width key has a substitute without host and application, naming only
					// the column text and view class.
					String substitute = columns[i].getText() + "," + this.getClass().getName();
					keys[5+i] = new ViewPartBase.KeyInfo(key, substitute, String.class);
				}
			}
		}
		
		return keys;
	}

	
}
