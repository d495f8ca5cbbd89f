package com.adobe.flash.profiler.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * This is the base class for tree column listeners.
 * It is responsible for setting the sort column and direction of the tree
 * and also manages the different tree comparators.
 *
 */
public abstract class TreeColumnListenerBase implements Listener
{
	/**
	 *
	 * SWT tree element
	 */
	protected Tree tree;
	/**
	 * Arrays of columns in this tree.
	 */
	protected TreeColumn[] columns;
	/**
	 * The current comparator.
	 */
	protected IRowDataComparator comparator;
	/**
	 * Class constructor.
	 */
	public TreeColumnListenerBase(Tree tree, TreeColumn[] columns)
	{
		this.tree = tree;
		this.columns = columns;
	}

	/**
	 * Clicking the already-sorted column toggles between SWT.UP and SWT.DOWN; clicking any other
	 * column makes it the sort column and starts ascending. Any direction other than SWT.UP on the
	 * current column becomes SWT.UP.
	 */
	protected int setSortDirection(Tree tree, TreeColumn currentCol)
	{
		TreeColumn sortCol = tree.getSortColumn();
		int dir = tree.getSortDirection();
		if (sortCol == currentCol)
		{
			dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
		}
		else
		{
			tree.setSortColumn(currentCol);
			dir = SWT.UP;
		}
		tree.setSortDirection(dir);

		return dir;
	}

	/**
	 * Marks only the entries of columns that are the same object as currentCol; if currentCol is
	 * not in the array, every flag is false.
	 */
	protected boolean[] computeFlags(TreeColumn currentCol)
	{
		boolean[] flags = new boolean[columns.length];

		int size = columns.length;
		for (int i = 0; i < size; i++)
				flags[i] = currentCol == columns[i];

		return flags;
	}

	/**
	 * This method handles the listener interface.
	 * It is responsible for setting the sorting direction, and calling
	 * createComparator.
	 *
	 */
	@Override
	public void handleEvent(Event event)
	{
		// Assumes the listener is registered on TreeColumn widgets; any other source throws
		// ClassCastException.
		TreeColumn currentCol = (TreeColumn)event.widget;

		int direction = setSortDirection(tree, currentCol);

		boolean[] flags = computeFlags(currentCol);

		// A new comparator is built only when none exists or the flags and direction differ from
		// the current one's.
		boolean isIdentical = comparator != null &&
		                      comparator.isIdentical(flags, direction);

		if (!isIdentical)
		{
			comparator = createComparator(flags, direction);
		}
	}
	
	/**
	 * This method needs to be implemented by derived classes.
	 * In this method they should create the comparators and bundle them
	 * into the appropriate item comparators.
	 * @param flags - for each column whether it is the clicked column
	 * @param direction - the direction of the sort
	 * @return the new comparator
	 */
	abstract protected IRowDataComparator createComparator(boolean[] flags, int direction);
}
