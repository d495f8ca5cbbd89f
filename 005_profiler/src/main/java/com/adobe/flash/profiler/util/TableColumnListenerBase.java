/*
 * Handles clicks on table column headers: it picks the sort column and direction on the table,
 * marks which column was clicked, and asks the subclass for a new row comparator only when the
 * current one does not report itself identical for that choice. Resize and move events are
 * ignored.
 */
package com.adobe.flash.profiler.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class TableColumnListenerBase implements
		Listener, ControlListener
{
	protected Table table;
	protected TableColumn[] columns;
	protected IRowDataComparator comparator;
    
    public TableColumnListenerBase( Table table, TableColumn[] columns)
    {
    	this.table = table;
    	this.columns = columns;
    }
	
    protected int setSortDirection( Table table, TableColumn currentCol )
    {    	
    	TableColumn sortCol = table.getSortColumn();
    	int dir = table.getSortDirection();
    	
    	if (sortCol == currentCol) 
    	{
    		// Clicking the current sort column flips its direction; any other column becomes the
    		// sort column with direction UP.
    		dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
    	} 
    	else 
    	{
        	// On macOS three spaces are appended to the new sort column's title and trimmed from
        	// the previous one; trim also strips any leading spaces of that title.
        	if( Platform.getOS().equals(Platform.OS_MACOSX) )
        	{
        		if( sortCol != null )
        		{
            		String title = sortCol.getText();
        			sortCol.setText(title.trim());
        		}

        		String title = currentCol.getText();
        		currentCol.setText(title + "   ");
        	}            
    		table.setSortColumn(currentCol);
    		dir = SWT.UP;
    	}
    	
    	table.setSortDirection(dir);
    	
    	return dir;
    }   
	
    protected boolean[] computeFlags( TableColumn currentCol )
    {
    	boolean[] flags = new boolean[columns.length];
        int size = columns.length;
        for (int i = 0; i < size; i++)
        {
        	// Columns are matched by identity, so at most one flag is true per distinct column,
        	// and all are false if the clicked column is not in the array.
        	flags[i] = (currentCol == columns[i]);
        }
        
        return flags;
    }
    
    @Override
	public void handleEvent(Event event)
	{
		// The event's widget must be a TableColumn, or this cast throws ClassCastException.
		TableColumn currentCol = (TableColumn)event.widget;
		
		int direction = setSortDirection( table, currentCol );
		boolean[] flags = computeFlags( currentCol );

		boolean isIdentical = comparator != null
				&& comparator.isIdentical(flags, direction);

		if (!isIdentical)
		{
			// The new comparator is only stored here; handleEvent itself does not re-sort the
			// rows.
			comparator = createComparator(flags, direction);
		}		
	}  

	protected abstract IRowDataComparator createComparator(boolean[] flags, int direction);

    public void	controlResized(ControlEvent e) { }
    public void controlMoved(ControlEvent e) {}
}
