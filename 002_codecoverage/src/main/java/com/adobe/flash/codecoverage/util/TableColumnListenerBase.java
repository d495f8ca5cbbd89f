package com.adobe.flash.codecoverage.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Base class for sort listener for table columns in main codecoverage view.
 */
abstract public class TableColumnListenerBase implements Listener, ControlListener {
	protected Table table;
	protected TableColumn[] columns;
	protected IRowDataComparator comparator;

	/**
	 * Instantiates a new table column listener.
	 * 
	 * @param table the table
	 * @param columns the columns
	 */
	public TableColumnListenerBase(Table table, TableColumn[] columns) {
		this.table = table;
		this.columns = columns;
	}
	
	/**
	 * Sets the sort direction.
	 * 
	 * @param table the table
	 * @param currentCol the current col
	 * @return the int
	 */
	protected int setSortDirection(Table table, TableColumn currentCol) {
		TableColumn sortCol = table.getSortColumn( );
		int dir = table.getSortDirection( );
		
		// Clicking the current sort column toggles the direction; a new column always starts
		// ascending (SWT.UP).
		if(sortCol == currentCol) {
			dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
		} else {
			table.setSortColumn( currentCol );
			dir = SWT.UP;
		}
		table.setSortDirection( dir );
		
		return dir;
	}
	
	/**
	 * Computes the sort flags.
	 * 
	 * @param currentCol the current col
	 * @return the boolean[]
	 */
	protected boolean[] computeFlags(TableColumn currentCol) {
		// Exactly one flag is true, for the clicked column, matched by identity; all are false if
		// it is not in columns.
		boolean[] flags = new boolean[columns.length];
		
		int size = columns.length;
		
		for(int i = 0; i < size; i++) {
			flags[i] = (currentCol == columns[i]);
		}
		
		return flags;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event) {
		// Assumes this listener is registered only on TableColumn widgets; anything else throws
		// ClassCastException.
		TableColumn currentCol = (TableColumn)event.widget;
		int direction = setSortDirection(table, currentCol);
		boolean[] flags = computeFlags(currentCol);
		// The comparator is rebuilt only when the column or direction changed; otherwise the
		// existing one is reused.
		boolean isIdentical = (comparator != null) && comparator.isIdentical(flags, direction);
		if(!isIdentical) {
			comparator = createComparator(flags, direction);
		}
	}

	/**
	 * Creates the comparator.
	 * 
	 * @param flags the flags
	 * @param direction the direction
	 * @return the i row data comparator
	 */
	protected abstract IRowDataComparator createComparator(boolean[] flags, int direction);

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
	 */
	public void controlMoved(ControlEvent e) {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
	 */
	public void controlResized(ControlEvent e) {
		// Prints the new width to standard output on every resize.
		TableColumn c = (TableColumn)e.getSource();
		System.out.println(c.getWidth());
	}	
}
