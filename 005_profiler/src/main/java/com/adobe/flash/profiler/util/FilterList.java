/*
 * Builds a labelled single-selection list with Add and Remove buttons, and optional Up and Down
 * buttons, into a parent composite laid out as a two-column grid. One shared internal listener
 * routes every button and list event to addPressed, removePressed, swap or selectionChanged, and
 * each change re-runs selectionChanged so the buttons' enabled state matches the current
 * selection. Subclasses supply the text for Add through getNewInputObject, and null, empty or
 * duplicate entries are dropped. An optional external listener set with addSelectionListener
 * receives selection changes and default selections on the list.
 */
package com.adobe.flash.profiler.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * List control for filter dialog boxes.
 */

public abstract class FilterList 
{
    private Label label;
    private List list;
    private Composite buttonBox;
    private Button addButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;
    /**
     * internal is created once on first use and shared by the list and all buttons; external is
     * the single caller-supplied listener.
     */
    private SelectionListener internal;
    private SelectionListener external;

    /**
     * Shows both up and down buttons.
     */
    public FilterList(Composite parent, String labelText) 
    {
        this(parent, labelText, true, true);
    }
        
    public FilterList(Composite parent, String labelText, boolean showUpButton, boolean showDownButton)
    {
        createControl(parent, labelText, showUpButton, showDownButton);
    }

    private void createControl(Composite parent, String labelText, boolean showUpButton, boolean showDownButton)
    {
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.horizontalSpacing = 5;
        // Overwrites the parent's layout, so two lists built on the same parent each set this same
        // two-column grid.
        parent.setLayout(layout);
        
        doFillIntoGrid(parent, labelText, 2, showUpButton, showDownButton);
    }
 
    /**
     * The label spans all columns, the list takes numColumns - 1, here one, and the button box
     * fills the last column.
     */
    protected void doFillIntoGrid(Composite parent, String labelText, int numColumns, boolean showUpButton, boolean showDownButton)
    {
        if (labelText != null)
        {
            Control control = getLabelControl(parent, labelText);
            GridData gd = new GridData();
            gd.horizontalSpan = numColumns;
            control.setLayoutData(gd);
        }
        
        list = getListControl(parent);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.FILL;
        gd.horizontalSpan = numColumns - 1;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        list.setLayoutData(gd);
        
        if (external != null)
            list.addSelectionListener(external);
        
        // The list must exist before the button box, because getButtonBoxControl calls
        // selectionChanged, which reads the list.
        buttonBox = getButtonBoxControl(parent, showUpButton, showDownButton);
        gd = new GridData();
        gd.verticalAlignment = GridData.BEGINNING;
        buttonBox.setLayoutData(gd);
    }
    
    private Composite getButtonBoxControl(Composite parent, boolean showUpButton, boolean showDownButton) 
    {
		buttonBox = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		buttonBox.setLayout(layout);
		createButtons(buttonBox, showUpButton, showDownButton);
		// Sets the initial button states: with nothing selected, Remove, Up and Down start
		// disabled.
		selectionChanged(null);

		return buttonBox;
	}
    
    private void createButtons(Composite box, boolean showUpButton, boolean showDownButton)
    {
        addButton = createPushButton(box, Messages.getString("util.FilterList.1")); //$NON-NLS-1$
        removeButton = createPushButton(box, Messages.getString("util.FilterList.2")); //$NON-NLS-1$
        
        if (showUpButton)
            upButton = createPushButton(box, Messages.getString("util.FilterList.3")); //$NON-NLS-1$
        
        if (showDownButton)
            downButton = createPushButton(box, Messages.getString("util.FilterList.4")); //$NON-NLS-1$
    }
    
    private List getListControl(Composite parent) 
    {
		list = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		list.setFont(parent.getFont());
		list.addSelectionListener(getSelectionListener());
		
		return list;
	}	

	private Label getLabelControl(Composite parent, String labelText) 
	{
		label = new Label(parent, SWT.LEFT);
		label.setFont(parent.getFont());
		if (labelText != null) 
			label.setText(labelText);
		
		return label;
	} 

	/**
	 * Rejects null, empty and exactly matching existing text, then appends at the end and
	 * refreshes the button states.
	 */
	protected void addPressed() 
	{
		String input = getNewInputObject();
		
		if ((input == null) || input.length() == 0 || (list.indexOf(input) != -1))
		    return;
		
		if (input != null) 
		{
			list.add(input);
			selectionChanged(null);
		} 
	}
	
	private Button createPushButton(Composite parent, String key) 
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(key);
		button.setFont(parent.getFont());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// 61 dialog units; with an average character width of 8 pixels that is 61 × 2 = 122
		// pixels, and the button's natural width wins if larger.
		int widthHint = convertHorizontalDLUsToPixels(button, 61);
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		button.addSelectionListener(getSelectionListener());
		
		return button;
	}
	
    private int convertHorizontalDLUsToPixels(Control control, int dlus)
    {
        GC gc = new GC(control);
        gc.setFont(control.getFont());
        int averageWidth = gc.getFontMetrics().getAverageCharWidth();
        gc.dispose();
        
        // One horizontal dialog unit is a quarter of the font's average character width; the GC is
        // disposed once the metrics are read.
        double horizontalDialogUnitSize = averageWidth * 0.25;

        return (int) Math.round(dlus * horizontalDialogUnitSize);
    }	
	
	private void createSelectionListener() 
	{
		// Dispatches by widget identity; upButton and downButton may be null, which never matches
		// an event's widget.
		internal = new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				Widget widget = event.widget;
				
				if (widget == addButton)
					addPressed();
				else if (widget == removeButton)
					removePressed();
				else if (widget == upButton)
					upPressed();
				else if (widget == downButton)
					downPressed();
				else if (widget == list)
					selectionChanged(event);
			}
			
			// Only default selection on the list, such as a double-click, is passed on, and only
			// when an external listener is set.
			public void widgetDefaultSelected(SelectionEvent event)
			{
				Widget widget = event.widget;
				
				if ((widget == list) && (external != null))
					external.widgetDefaultSelected(event);
			}
		};
	}
	
	protected void downPressed() 
	{
		swap(false);
	}
	
	private SelectionListener getSelectionListener() 
	{
		if (internal == null)
			createSelectionListener();
		return internal;
	}
    
    /**
     * Null until the buttons exist, since the shell is taken from the Add button.
     */
    public Shell getShell() 
    {
		if (addButton == null)
			return null;
		else
			return addButton.getShell();
	}
	
	protected void removePressed() 
	{
		// The list is single-selection, so at most one item is removed; with nothing selected the
		// call does nothing.
		int index = list.getSelectionIndex();
		
		if (index >= 0) 
		{
			list.remove(index);
			selectionChanged(null);
		} 
	}
    
	private void selectionChanged(SelectionEvent event) 
	{
		int index = list.getSelectionIndex();
		int size = list.getItemCount();

		// Remove needs a selection; Up needs one above the first item, Down one above the last,
		// both with at least two items. With 3 items and index 2 selected, Up is on and Down is
		// off.
		removeButton.setEnabled(index >= 0);

		if (upButton != null)
			upButton.setEnabled(size > 1 && index > 0);
		if (downButton != null)
			downButton.setEnabled(size > 1 && index >= 0 && index < size - 1);
      
        // The external listener is told of every change, and event is null when the change came
        // from a button or from setup.
        if(external != null)
            external.widgetSelected(event);
	}
	
	public boolean setFocus() 
	{
		if (list != null)
			return list.setFocus();
		else 
			return false;
	}
	
	private void swap(boolean up) 
	{
		int index = list.getSelectionIndex();
		// Target is checked against the list bounds, since setEnabled can enable the buttons
		// regardless of the selection.
		int target = up ? index - 1 : index + 1;

		if (index >= 0 && target >= 0 && target < list.getItemCount()) 
		{
			// The text is captured before removal; moving "b" up in [a, b, c] removes it to give
			// [a, c], inserts it at 0 for [b, a, c], and reselects it at index 0.
			String[] selection = list.getSelection();
			list.remove(index);
			list.add(selection[0], target);
			list.setSelection(target);
		} 
        
		selectionChanged(null);
	}	
	
	protected void upPressed() 
	{
		swap(true);
	}	
	
	public void setEnabled(boolean enabled)
	{
	    // Enables or disables every control equally, whatever the current selection.
	    list.setEnabled(enabled);
	    addButton.setEnabled(enabled);
	    removeButton.setEnabled(enabled);
	    if(upButton != null)
	        upButton.setEnabled(enabled);
	    if(downButton != null)
	        downButton.setEnabled(enabled);
	}
	
	protected abstract String getNewInputObject();
	
    public String[] getItems() 
    {
        return list.getItems();
    }

    public String getSelectedItem() 
    {
        // Null unless exactly one item is selected.
        String[] selections = list.getSelection();

        return ((selections != null) && (selections.length == 1)) ? selections[0] : null;
    }

    public void setItems(String[] items) 
    {
        // A null array is ignored.
        if (items == null)
            return;
            
        int length = items.length;
        
        for (int i = 0; i < length; i++)
        {
            // Items already in the list, or repeated within the array, are skipped; new ones are
            // appended, so use clearItems first to replace the contents.
            if (this.list.indexOf(items[i]) == -1)
                this.list.add(items[i]);
        }
    }
    
    public void clearItems()
    {
        this.list.removeAll();
    }    
    
    public void addSelectionListener(SelectionListener listener)
    {
        // Replaces any earlier listener; only one external listener is kept.
        external = listener;
    }    
}
