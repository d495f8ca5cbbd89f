package com.adobe.flash.codecoverage.util;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.part.ViewPart;

/**
 * This class provides helper methods for creating UI widgets.
 */
public class ViewFactory
{
	/**
	 * Installs an empty selection provider on the view's site.
	 * @param view
	 */
	public static void initializeActions(ViewPart view)
	{
		// This provider ignores listeners and always reports a null selection. It gives the site a
		// provider without publishing any selection from the view.
		view.getViewSite().setSelectionProvider(new ISelectionProvider()
		{
			public void addSelectionChangedListener(ISelectionChangedListener listener)
			{
			}

			public ISelection getSelection()
			{
				// Callers of getSelection on this site receive null, not an empty selection.
				return null;
			}

			public void removeSelectionChangedListener(ISelectionChangedListener listener)
			{
			}

			public void setSelection(ISelection selection)
			{
			}
		});
	}

	/**
	 * Creates a composite with the same vertical and horizontal margin/padding.
	 *
	 * @param parent   The parent widget. Valid value is not null.
	 * @param padding  The padding value.
	 * @param bkgColor The background color. If null, the default color is used.
	 *
	 * @return The composite.
	 */
	public static Composite createComposite(Composite parent, int padding, Color bkgColor)
	{
		// The same value is used for both the vertical and the horizontal margin and spacing.
		return createComposite(parent, padding, padding, bkgColor);
	}

	/**
	 * Creates a composite.
	 *
	 * @param parent   The parent widget. Valid value is not null.
	 * @param margin   The vertical margin/spacing value.
	 * @param padding  The horizontal margin/spacing value.
	 * @param fillVertical True if the composite grows along the vertical.
	 * @param fillHorizontal True if the composite grows along the horizontal.
	 * @param bkgColor The background color. If null, the default color is used.
	 *
	 * @return The composite.
	 */
	public static Composite createComposite(Composite parent,
										    int margin,
										    int padding,
										    boolean fillVertical,
										    boolean fillHorizontal,
										    Color bkgColor)
	{
		// An indent of 0 means the composite starts flush with its grid cell.
		return createComposite(parent, margin, padding, fillVertical, fillHorizontal, 0, bkgColor);
	}

	/**
	 * Creates a composite.
	 *
	 * @param parent   The parent widget. Valid value is not null.
	 * @param margin   The vertical margin/spacing value.
	 * @param padding  The horizontal margin/spacing value.
	 * @param fillVertical True if the composite grows along the vertical.
	 * @param fillHorizontal True if the composite grows along the horizontal.
	 * @param indent   The horizontal indentation for the widget.
	 * @param bkgColor The background color. If null, the default color is used.
	 *
	 * @return The composite.
	 */
	public static Composite createComposite(Composite parent,
										    int margin,
										    int padding,
										    boolean fillVertical,
										    boolean fillHorizontal,
										    int indent,
										    Color bkgColor)
	{
		// Create the grid data
		GridData gridData = new GridData();

		// Set the fill
		if(fillHorizontal)
		{
			// Grabbing excess space and FILL alignment are needed together. Grabbing alone
			// enlarges the cell but leaves the widget at its preferred size.
			gridData.grabExcessHorizontalSpace = true;
			gridData.horizontalAlignment = gridData.FILL;
		}
		if(fillVertical)
		{
			gridData.grabExcessVerticalSpace = true;
			gridData.verticalAlignment = gridData.FILL;
		}

		// Set the indentation
		gridData.horizontalIndent = indent;

		// Create the grid layout
		GridLayout gridLayout = new GridLayout();
		// Padding sets both the gap between columns and the outer left and right margin. Margin
		// sets the same two values vertically.
		gridLayout.horizontalSpacing = padding;
		gridLayout.verticalSpacing   = margin;
		gridLayout.marginWidth       = padding;
		gridLayout.marginHeight      = margin;

		// Create the composite
		Composite composite = new Composite(parent, SWT.NONE);
		// If a background color is set, use it
		if(bkgColor != null)
		{
			composite.setBackground(bkgColor);
		}
		// The layout data describes how this composite sits in the parent's GridLayout, so the
		// parent is expected to use a GridLayout.
		composite.setLayoutData(gridData);
		composite.setLayout(gridLayout);

		return composite;
	}

	/**
	 * Creates a composite that grows along the vertical and horizontal space.
	 *
	 * @param parent   The parent widget. Valid value is not null.
	 * @param margin   The vertical margin/spacing value.
	 * @param padding  The horizontal margin/spacing value.
	 * @param bkgColor The background color. If null, the default color is used.
	 *
	 * @return The composite.
	 */
	public static Composite createComposite(Composite parent, int margin, int padding, Color bkgColor)
	{
		// This overload always fills both directions with no indent.
		return createComposite(parent, margin, padding, true, true, 0, bkgColor);
	}

	/**
	 * Creates a group.
	 *
	 * @param parent   The parent widget. Valid value is not null.
	 * @param padding  The padding value.
	 * @param bkgColor The background color. If null, the default color is used.
	 * @param title    The group title. Valid value is not null.
	 *
	 * @return The group.
	 */
	public static Group createGroup(Composite parent, int padding, Color bkgColor, String title)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		// A group grows horizontally only. It keeps its preferred height unless the parent leaves
		// extra room.
		gridData.grabExcessVerticalSpace   = false;
		gridData.horizontalAlignment       = gridData.FILL;
		gridData.verticalAlignment         = gridData.FILL;

		// Create the grid layout
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = padding;
		gridLayout.verticalSpacing   = padding;
		gridLayout.marginWidth       = padding;
		gridLayout.marginHeight      = padding;

		// Create the group
		Group group = new Group(parent, SWT.NONE);
		// If a background color is set, use it
		if(bkgColor != null)
		{
			group.setBackground(bkgColor);
		}
		// A null title is not guarded here.
		group.setText(title);
		group.setLayoutData(gridData);
		group.setLayout(gridLayout);

		return group;
	}

	/**
	 * Creates a sash form.
	 *
	 * @param parent         The parent widget.
	 * @param padding        The padding value.
	 * @param bkgColor       The background color. If null, the default color is used.
	 * @param sashOrientation The default orientation for the sash.
	 *
	 * @return The sash form.
	 */
	public static SashForm createSashForm(Composite parent, int padding, Color bkgColor, int sashOrientation)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace   = true;
		gridData.horizontalAlignment       = gridData.FILL;
		gridData.verticalAlignment         = gridData.FILL;

		// Create the grid layout
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = padding;
		gridLayout.verticalSpacing   = padding;
		gridLayout.marginWidth       = padding;
		gridLayout.marginHeight      = padding;

		// Create the sash
		SashForm sashForm = new SashForm(parent, sashOrientation);
		// If a background color is set, use it
		if(bkgColor != null)
		{
			sashForm.setBackground(bkgColor);
		}
		sashForm.setLayoutData(gridData);
		// The grid layout set here applies to a SashForm, which arranges its children itself.
		sashForm.setLayout(gridLayout);

		return sashForm;
	}

	/**
	 * Creates a tree view.
	 *
	 * @param parent    The parent widget.
	 * @param listener  The SelectionListener to add to the tree.
	 * @param bkgColor  The background color used for the label.
	 * @param labelText The label to show above the tree. If null, there is no label set.
	 * @param SWTStyle  The tree SWT style.
	 *
	 * @return The tree.
	 */
	public static Tree createTree(Composite parent, SelectionListener listener, Color bkgColor, String labelText, int SWTStyle)
	{
		// The background colour is passed as the label colour as well, so one colour styles the
		// label.
		return createTree(parent, listener, bkgColor, labelText, SWTStyle, bkgColor);
	}

	/**
	 * Creates a tree view.
	 *
	 * @param parent     The parent widget.
	 * @param listener   The SelectionListener to add to the tree.
	 * @param bkgColor   Not applied to the tree.
	 * @param labelText  The label to show above the tree. If null, there is no label set.
	 * @param SWTStyle   The tree SWT style.
	 * @param labelColor The background color of the label.
	 *
	 * @return The tree.
	 */
	public static Tree createTree(Composite parent, SelectionListener listener, Color bkgColor, String labelText, int SWTStyle, Color labelColor)
	{
		// If there was a label set
		if(labelText != null)
		{
			// Create a composite for the tree and the label
			parent = createComposite(parent, 0, null);

			// Add the label
			ViewFactory.createLabel(parent, labelColor, labelText);
		}

		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace   = true;
		gridData.horizontalAlignment       = gridData.FILL;
		gridData.verticalAlignment         = gridData.FILL;

		// Create the tree
		Tree tree = new Tree(parent, SWTStyle);
		// When a label was given, the tree sits in a new zero-margin composite below the label
		// rather than directly in the caller's parent.
		tree.setLayoutData(gridData);

		// If a selection listener was passed in
		if(listener != null)
		{
			tree.addSelectionListener(listener);
		}

		return tree;
	}

	/**
	 * Creates a table view.
	 *
	 * @param parent    The parent widget.
	 * @param listener  The SelectionListener to add to the table.
	 * @param bkgColor  The background color used for the label. If null, the default color is used.
	 * @param labelText The label to show above the table. If null, there is no label set.
	 *
	 * @return The table.
	 */
	public static Table createTable(Composite parent, SelectionListener listener, Color bkgColor, String labelText)
	{
		// If there was a label set
		if(labelText != null)
		{
			// Create a composite for the table and the label
			parent = createComposite(parent, 0, null);

			// Add the label
			ViewFactory.createLabel(parent, bkgColor, labelText);
		}

		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace   = true;
		gridData.horizontalAlignment       = gridData.FILL;
		gridData.verticalAlignment         = gridData.FILL;

		// Create the table
		Table table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		// The table is always multi-select with full-row selection, headers and grid lines. Only
		// the label and the listener vary.
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(gridData);

		// If a selection listener was passed in
		if(listener != null)
		{
			table.addSelectionListener(listener);
		}

		return table;
	}

	/**
	 * Creates a table column name.
	 *
	 * @param table      The owner table. Valid value is not null.
	 * @param width      The default width for the column.
	 * @param moveable   True if the column can be moved.
	 * @param resizable  Not used.
	 * @param alignment  The alignment for the column.
	 * @param name       The default column name.
	 * @param percentage True if the text should be shown in a percentage
	 * @param toolTipText If not null, the value to show as tooltip for the column.
	 * @param preferences If not null, the preference store to use for retrieving the persisted column width.
	 * @param preferenceKey If not null, the key used to retrieve the column width.
	 *
	 * @return The column.
	 */
	public static TableColumn createColumn(Table table,
										   int width, boolean moveable, boolean resizable, int alignment, String name, boolean percentage,
										   String toolTipText, Preferences preferences, String preferenceKey)
	{
		// Create the column
		TableColumn tableColumn = new TableColumn(table, SWT.NONE);
		tableColumn.setWidth(width);
		tableColumn.setAlignment(alignment);
		tableColumn.setMoveable(moveable);
		tableColumn.setText(name);
		// The flag is stored under the key "percentage" so that renderers can read it back from
		// the column.
		tableColumn.setData("percentage", new Boolean(percentage));
		
		if(toolTipText != null)
		{ tableColumn.setToolTipText(toolTipText); }

		if(preferences != null && preferenceKey != null)
		{
			// A stored width of 0 or less counts as absent and keeps the default width. A missing
			// key in Preferences reads as 0.
			int persistedColumnWidth = preferences.getInt(preferenceKey);
			if(persistedColumnWidth > 0)
			{ tableColumn.setWidth(persistedColumnWidth); }
		}

		return tableColumn;
	}

	/**
	 * Creates a table column name. The column does not show percentage.
	 *
	 * @param table      The owner table. Valid value is not null.
	 * @param width      The default width for the column.
	 * @param moveable   True if the column can be moved.
	 * @param resizable  Not used.
	 * @param alignment  The alignment for the column.
	 * @param name       The default column name.
	 * @param toolTipText If not null, the value to show as tooltip for the column.
	 *
	 * @return The column.
	 */
	public static TableColumn createColumn(Table table,
										   int width, boolean moveable, boolean resizable, int alignment, String name,
										   String toolTipText)
	{
		return createColumn(table, width, moveable, resizable, alignment, name, false, toolTipText, null, null);
	}

	/**
	 * Like the full form, this leaves the percentage flag off and sets no tooltip. The persisted
	 * width is used when present.
	 */
	public static TableColumn createColumn(Table table,
										   int width, boolean moveable, boolean resizable, int alignment, String name,
										   Preferences preferences, String preferenceKey)
	{
		return createColumn(table, width, moveable, resizable, alignment, name, false, null, preferences, preferenceKey);
	}

	/**
	 * Creates a table column name. The column does not show percentage.
	 *
	 * @param table      The owner table. Valid value is not null.
	 * @param width      The default width for the column.
	 * @param moveable   True if the column can be moved.
	 * @param resizable  Not used.
	 * @param alignment  The alignment for the column.
	 * @param name       The default column name.
	 *
	 * @return The column.
	 */
	public static TableColumn createColumn(Table table,
										   int width, boolean moveable, boolean resizable, int alignment, String name)
	{
		// This resolves to the overload with a tooltip, passing null, so no tooltip is set.
		return createColumn(table, width, moveable, resizable, alignment, name, (String) null);
	}

	/**
	 * Creates a tree column name.
	 *
	 * @param tree       The owner tree. Valid value is not null.
	 * @param width      The default width for the column.
	 * @param moveable   True if the column can be moved.
	 * @param resizable  Not used.
	 * @param alignment  The alignment for the column.
	 * @param name       The default column name.
	 * @param percentage If true, show as percentage.
	 *
	 * @return The column.
	 */
	public static TreeColumn createColumn(Tree tree, int width, boolean moveable, boolean resizable, int alignment, String name, boolean percentage)
	{
		// Create the column
		TreeColumn treeColumn = new TreeColumn(tree, SWT.NONE);
		treeColumn.setWidth(width);
		treeColumn.setAlignment(alignment);
		treeColumn.setMoveable(moveable);
		treeColumn.setText(name);
		// This uses the same "percentage" key as for table columns.
		treeColumn.setData("percentage", new Boolean(percentage));

		return treeColumn;
	}

	/**
	 * Creates a tree column name. The column does not show percentage.
	 *
	 * @param tree       The owner tree. Valid value is not null.
	 * @param width      The default width for the column.
	 * @param moveable   True if the column can be moved.
	 * @param resizable  Not used.
	 * @param alignment  The alignment for the column.
	 * @param name       The default column name.
	 *
	 * @return The column.
	 */
	public static TreeColumn createColumn(Tree tree, int width, boolean moveable, boolean resizable, int alignment, String name)
	{
		return createColumn(tree, width, moveable, resizable, alignment, name, false);
	}

	/**
	 * Creates a label.
	 *
	 * @param parent     The parent widget.
	 * @param bkgColor   The background color. If null, the default color is used.
	 * @param labelText  The label text.
	 * @param SWT_STYLE  The label SWT style
	 *
	 * @return The label.
	 */
	public static Label createLabel(Composite parent, Color bkgColor, String labelText, int SWT_STYLE)
	{
		// An indent of 0 places the label at the start of its cell.
		return createLabel(parent, bkgColor, labelText, SWT_STYLE, 0);
	}

	/**
	 * Creates a label.
	 *
	 * @param parent     The parent widget.
	 * @param bkgColor   The background color. If null, the default color is used.
	 * @param labelText  The label text.
	 * @param SWT_STYLE  The label SWT style.
	 * @param indent     The horizontal indentation for the widget.
	 *
	 * @return The label.
	 */
	public static Label createLabel(Composite parent, Color bkgColor, String labelText, int SWT_STYLE, int indent)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment       = gridData.FILL;
		gridData.horizontalIndent          = indent;

		// Create the label
		Label label = new Label(parent, SWT_STYLE);
		// If a background color is set, use it
		if(bkgColor != null)
		{
			label.setBackground(bkgColor);
		}
		label.setText(labelText);
		label.setLayoutData(gridData);

		return label;
	}

	/**
	 * Creates a label.
	 *
	 * @param parent     The parent widget.
	 * @param bkgColor   The background color. If null, the default color is used.
	 * @param labelText  The label text.
	 *
	 * @return The label.
	 */
	public static Label createLabel(Composite parent, Color bkgColor, String labelText)
	{
		return createLabel(parent, bkgColor, labelText, SWT.NONE);
	}

	/**
	 * Creates a text box.
	 *
	 * @param parent     The parent widget.
	 * @param bkgColor   The background color. If null, the default color is used.
	 * @param textValue  The text value.
	 * @param SWT_STYLE  The text box SWT style.
	 * @param indent     The horizontal indentation for the widget.
	 *
	 * @return The text box.
	 */
	public static Text createText(Composite parent, Color bkgColor, String textValue, int SWT_STYLE, int indent)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment       = gridData.FILL;
		gridData.horizontalIndent          = indent;

		// Create the text box
		Text text = new Text(parent, SWT_STYLE);
		// If a background color is set, use it
		if(bkgColor != null)
		{
			text.setBackground(bkgColor);
		}
		text.setText(textValue);
		text.setLayoutData(gridData);

		return text;
	}

	/**
	 * Creates a text box.
	 *
	 * @param parent     The parent widget.
	 * @param bkgColor   The background color. If null, the default color is used.
	 * @param textValue  The text value.
	 * @param SWT_STYLE  The text box SWT style.
	 *
	 * @return The text box.
	 */
	public static Text createText(Composite parent, Color bkgColor, String textValue, int SWT_STYLE)
	{
		return createText(parent, bkgColor, textValue, SWT_STYLE, 0);
	}

	/**
	 * Creates a single line text box with a border.
	 *
	 * @param parent     The parent widget.
	 * @param bkgColor   The background color. If null, the default color is used.
	 * @param textValue  The text value.
	 *
	 * @return The text box.
	 */
	public static Text createText(Composite parent, Color bkgColor, String textValue)
	{
		// This creates a single-line, bordered field with no indent.
		return createText(parent, bkgColor, textValue, SWT.SINGLE|SWT.BORDER);
	}

	/**
	 * Lays out the parent with a label above a text field.
	 *
	 * @param parent     The parent composite.
	 * @param label      The label to show above the field. Valid value is not null.
	 * @param fieldText  The text to show in the field. Valid value is not null.
	 *
	 * @return The text field.
	 */
	public static Text createLabelText(Composite parent, String label, String fieldText)
	{
		// Set a single column layout on the parent
		GridLayout m_layout = new GridLayout();
		m_layout.numColumns = 1;
		m_layout.marginWidth  = 5;
		m_layout.marginHeight = 5;
		m_layout.horizontalSpacing = 5;
		// This replaces whatever layout the parent already had with one column, so the label sits
		// above the field.
		parent.setLayout(m_layout);

		// Add the label
		ViewFactory.createLabel(parent, null, label);

		// Create the text field
		Text nameText = ViewFactory.createText(parent, null, "");
		// The field is created empty and then filled with the given text.
		nameText.setText(fieldText);

		return nameText;
	}

	/**
	 * Creates a Check Box.
	 *
	 * @param parent     The parent widget.
	 * @param title      The Check Box title. Valid value is not null.
	 * @param initialSelection The initial state.
	 * @param indent     The horizontal indentation for the widget.
	 *
	 * @return The Check Box.
	 */
	public static Button createCheckBox(Composite parent, String title, boolean initialSelection, int indent)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment       = GridData.FILL;
		gridData.horizontalIndent          = indent;

		// Create the check box.
		Button checkBox = new Button(parent, SWT.CHECK);
		// Set the label
		checkBox.setText(title);
		// Set state
		checkBox.setSelection(initialSelection);

		checkBox.setLayoutData(gridData);

		return checkBox;
	}

	/**
	 * Creates a Check Box.
	 *
	 * @param parent     The parent widget.
	 * @param title      The Check Box title. Valid value is not null.
	 * @param initialSelection The initial state.
	 *
	 * @return The Check Box.
	 */
	public static Button createCheckBox(Composite parent, String title, boolean initialSelection)
	{
			return createCheckBox(parent,
						   		  title,
						   		  initialSelection,
						   		  0);
	}

	/**
	 * Creates a push button.
	 *
	 * @param parent     The parent widget.
	 * @param buttonText The button text. Valid value is not null.
	 * @param alignment  The button's horizontal alignment in the grid.
	 *
	 * @return The push button.
	 */
	public static Button createButton(Composite parent, String buttonText, int alignment)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		// The alignment is a GridData constant such as SWT.BEGINNING, SWT.CENTER, SWT.END or
		// SWT.FILL. The cell grabs extra width, so the alignment decides where the button sits in
		// it.
		gridData.horizontalAlignment       = alignment;

		// Create the button.
		Button pushButton = new Button(parent, SWT.NONE);
		// Set the label
		pushButton.setText(buttonText);

		pushButton.setLayoutData(gridData);

		return pushButton;
	}

	/**
	 * Creates a radio button.
	 *
	 * @param parent     The parent widget.
	 * @param title      The radio button title. Valid value is not null.
	 *
	 * @return The radio button.
	 */
	public static Button createRadioButton(Composite parent,
	   						  			   String title)
	{
		// Create the grid data
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment       = gridData.FILL;

		// Create the radio button.
		Button button = new Button(parent, SWT.RADIO);
		// Set the label
		button.setText(title);
		button.setLayoutData(gridData);

		return button;
	}

	/**
	 * Disables all actions in the toolbar, then enables the given ones.
	 * @param toolbar The toolbar that contains the actions.
	 * @param actionsToEnable List of actions to be enabled.
	 */
	public static void enableToolbar(Map toolbar, String[] actionsToEnable)
	{
		// Every action is disabled first, so only those listed afterwards end up enabled. A null
		// or empty list leaves all of them disabled.
		Iterator i = toolbar.keySet().iterator();
		while(i.hasNext())
		{
			String actionId = (String)i.next();
			IAction action = (IAction)toolbar.get(actionId);
			// The map values must all be IAction. A null value would throw here.
			action.setEnabled(false);
		}
		int size = (actionsToEnable == null) ? 0 : actionsToEnable.length;
		for(int index = 0; index < size; index++)
		{
			IAction action = (IAction)toolbar.get(actionsToEnable[index]);
			// Unknown ids in the list are skipped.
			if(action != null)
			{
				action.setEnabled(true);
			}
		}
	}

	/**
	 * Enables or disables an action in the toolbar.
	 * @param toolbar The toolbar that contains the actions.
	 * @param action The action to enable.
	 * @param enableValue true if action is to be enabled.
	 */
	public static void enableToolbarAction(Map toolbar, String action, boolean enableValue)
	{
		IAction acct = (IAction)toolbar.get(action);
		// An id not present in the map is ignored.
		if(acct != null)
		{
			acct.setEnabled(enableValue);
		}
	}

	/**
	 * Synchronizes a table with the data model.
	 * @param table The SWT table to synchronize
	 * @param data The SortedSet that contains the data to synchronize the table with.
	 * @param filter The optional filter to apply against the data model.
	 * @param hideTopLevel If true, do not show the top level rows.
	 * @param unfilteredColumnHeading This value is shown in the table column header if no filter
	 *        is applied to the table or original column header.
	*/
	public static void syncTableWithData(Table table, SortedSet data, DefinitionFilter filter, boolean hideTopLevel, String unfilteredColumnHeading )
	{
		// If there's no data to work with
		if(table == null || data == null || table.isDisposed())
		{
			// A disposed or missing table, or missing data, leaves the table unchanged.
			return;
		}

		// Determine the indices of selected table items.  
		// This is used below to maintain item selections after synchronizing
		// the table with the data model.
		int[] selectedIndices = table.getSelectionIndices();
		Object[] selectedItemData = null;
		if (selectedIndices.length >= 0)
		{
			selectedItemData = new Object[ selectedIndices.length ];
			for (int i = 0; i < selectedIndices.length; ++i)
			{
				// Each selected row's data is captured before the table is resized or refilled.
				// This lets the selection follow the same row even if the row moves to a different
				// index.
				selectedItemData[i] = table.getItem(selectedIndices[i]).getData();
				if (selectedItemData[i] == null)
				{
					selectedItemData[i] = "";	// OK if application data is lost
				}
			}
		}

		// Determine how many items there are
		int currentItemCount = 0;
		Iterator dataIterator = data.iterator();
		while(dataIterator.hasNext())
		{
			// Get the current row data
			IRowData currentRowData = (IRowData)dataIterator.next();

			// Get the filter target for the row
			String filteredTarget = currentRowData.getFilterTarget();
			String builtinFilterTarget = currentRowData.getBuiltinFilterTarget();
			boolean isTopLevelRow = DefinitionFilter.isTopLevel(filteredTarget, builtinFilterTarget);

			// A top-level row is dropped only when hideTopLevel is set. The filter never removes
			// top-level rows, so they stay visible under any filter that hides their children.
			// This test must stay identical to the one in the fill loop, or the item count and the
			// filled rows will disagree.
			if((hideTopLevel && isTopLevelRow) || (filter != null && !filter.pass(filteredTarget) && !isTopLevelRow))
			{
				continue;
			}

			// Increment the item count
			currentItemCount++;
		}

		// Save the updated count
		int totalItems = currentItemCount;

		// Save the current count
		int currentCount = table.getItemCount();

		// If there are more items than what are previously shown
		for(int i = currentCount; i < totalItems; i++)
		{
			// Create a new table item
			new TableItem(table, SWT.NONE);
		}

		// If there are less items than what are previously shown
		if(totalItems < currentCount)
		{
			// Reduce the size of the table items
			for(int i = currentCount-1; i >= totalItems; i--)
			{
				table.remove(i);
			}
		}

		// Now update all data
		currentCount = 0;
		// The items are fetched after resizing, so the array length equals the number of rows that
		// pass the filter.
		TableItem[] tableItems = table.getItems();
		// The buffer has one slot per column and is reused for every row. If a row supplies fewer
		// values than there are columns, the trailing cells keep the text of the previous row.
		String[] fillRowData = new String[ table.getColumnCount() ];
		Iterator dataIterator2 = data.iterator();
		while(dataIterator2.hasNext())
		{
			// Get the current row data
			IRowData currentRowData = (IRowData)dataIterator2.next();

			// Get the filter target for the row
			String filteredTarget = currentRowData.getFilterTarget();
			String builtinFilterTarget = currentRowData.getBuiltinFilterTarget();
			boolean isTopLevelRow = DefinitionFilter.isTopLevel(filteredTarget, builtinFilterTarget);

			// This must be the same skip rule as the counting pass. Otherwise currentCount could
			// run past the end of tableItems, or leave reused items holding stale text.
			if((hideTopLevel && isTopLevelRow) || (filter != null && !filter.pass(filteredTarget) && !isTopLevelRow))
			{
				continue;
			}

			// Get the row data
			Object[] rowData = currentRowData.getText();

			// Convert the row values to text
			for(int i = 0, n = rowData.length; i < n; i++)
			{
				// Save the row data value
				fillRowData[i] = rowData[i].toString();
			}

			// Rows are written in the data set's sorted order, so the table order follows the
			// set's comparator.
			tableItems[currentCount].setText(fillRowData);
			tableItems[currentCount].setImage(currentRowData.getImage());
			Object tableData = currentRowData.getData();
			if(tableData != null)
			{
				// Data is set only when the row provides it. A reused item whose row has no data
				// keeps the data it held before.
				tableItems[currentCount].setData(tableData);
			}

			currentCount++;
		} // end while(dataIterator2.hasNext())...

		// Compute the column averages for the headers
		currentCount = table.getItemCount();
		double linesCoveredTotal = 0.0;
		double functionCoveredTotal = 0.0;
		double linesCoveredAvg = 0.0;
		double functionCoveredAvg = 0.0;
		// With no rows the averages stay at zero and are not shown. The headers below fall back to
		// their plain names.
		if(currentCount != 0)
		{
			// Sum the coverage columns
			for(int i = 0; i < currentCount; i++)
			{
				TableItem ti = table.getItem(i);
				// Columns 1 and 2 must hold integer text. Integer.parseInt throws on anything
				// else, including an empty cell or a percentage sign.
				linesCoveredTotal += (double)Integer.parseInt(ti.getText(1));
				functionCoveredTotal += (double)Integer.parseInt(ti.getText(2));
			}
			// This is a plain mean over the rows shown. For example, line coverage values of 50,
			// 75 and 100 give an average of 75, which is rounded for the header.
			linesCoveredAvg = linesCoveredTotal/(double)currentCount;
			functionCoveredAvg = functionCoveredTotal/(double)currentCount;
		}

		TableColumn tc = null;
		// The table must have at least three columns. Columns 0, 1 and 2 are read unconditionally.
		tc = table.getColumn(0);
		String headerName = unfilteredColumnHeading;
		// The && binds tighter than ||, so the filtered heading is used either when a non-empty
		// filter is set or whenever top-level rows are hidden.
		if(filter!=null && !filter.isEmpty() || hideTopLevel)
		{
			// The heading is built from a message pattern that has the plain heading as its
			// argument.
			headerName = Messages.format("util.ViewFactory.1", new Object[] {unfilteredColumnHeading});
		}
		tc.setText(headerName);

		tc = table.getColumn(1);
		String colName = Messages.get("ui.PackageView.2");

		if(currentCount == 0)
		{
			tc.setText(colName);
		}
		else
		{
			// The rounded average is passed as text into the heading pattern, alongside the column
			// name.
			headerName = Messages.format("util.ViewFactory.2", new Object[] {colName, String.valueOf(Math.round(linesCoveredAvg))});
			tc.setText(headerName);
		}

		tc = table.getColumn(2);
		colName = Messages.get("ui.PackageView.3");

		if(currentCount == 0)
		{
			tc.setText(colName);
		}
		else
		{
			headerName = Messages.format("util.ViewFactory.2", new Object[] {colName, String.valueOf(Math.round(functionCoveredAvg))});
			tc.setText(headerName);
		}

		// Reset selection indices if necessary or possible.
		if (selectedIndices.length > 0)
		{
			boolean currentSelectionInvalid = false;
			// This is the size after the resize. Any saved index at or above it no longer exists.
			int tblSize = table.getItemCount();
			
			// Iterate the table selection indices and validate against
			// the currently validated table items.  For an item that is new
			// or not current indexed search for that item in the set of
			// item still in the table.
			for (int idx = 0; idx < selectedIndices.length; ++idx)
			{
				boolean itemDataEqual = false;
				int tableIndex = selectedIndices[idx];
				
				// See if the current table selection index matches the previous value
				if (tableIndex < tblSize)
				{
					TableItem tableItem = table.getItem(tableIndex);
					// A selection is kept in place only when the item now at the same index holds
					// equal data.
					if (selectedItemData[idx].equals(tableItem.getData()))
					{
						itemDataEqual = true;
					}
				}
				
				// If the item has moved or is new 
				if (itemDataEqual == false)
				{
					currentSelectionInvalid = true;
										
					// Reset the tableIndex to -1 indicating no selection (yet)
					selectedIndices[idx] = -1;
					
					// Search for the item in the set of tableItems.
					for (int itemIdx = 0; itemIdx < tableItems.length; ++itemIdx)
					{
						// Item is already processed or invalid
						if (itemIdx == tableIndex)
						{
							continue;
						}
						
						// Compare item data for equality
						Object tableItemData = tableItems[itemIdx].getData();
						// The first item with equal data wins. When several rows share equal data,
						// an earlier one is chosen.
						if (selectedItemData[idx].equals(tableItemData))
						{
							selectedIndices[idx] = itemIdx;
							break;	// Found the item
						}								
					}
					
				}
			}
			
			// Reset the table selection as table item selection has been updated
			if (currentSelectionInvalid)
			{
				// The selection is rewritten only when at least one entry moved or was lost, so an
				// unchanged selection is left untouched.
				table.setSelection(selectedIndices);
			}
		}
		
	}


	/**
	* Synchronizes a table with the data model.
	* @param table The SWT table to synchronize
	* @param data The SortedSet that contains the data to synchronize the table with.
	* @param unfilteredHeader String written to column header if control filter is off.
	* @param filterOn boolean for whether filter is checked or not. Affects title display.
	*/
	public static void syncTableWithData(Table table, SortedSet data, String unfilteredHeader, boolean filterOn )
	{
		// If there's no data to work with
		if(table == null || data == null || table.isDisposed())
		{
			// A disposed or missing table, or missing data, leaves the table unchanged.
			return;
		}

		// Determine the indices of selected table items.  
		// This is used below to maintain item selections after synchronizing
		// the table with the data model.
		int[] selectedIndices = table.getSelectionIndices();
		Object[] selectedItemData = null;
		if (selectedIndices.length >= 0)
		{
			selectedItemData = new Object[ selectedIndices.length ];
			for (int i = 0; i < selectedIndices.length; ++i)
			{
				// The row data is captured before resizing so that selections can be matched by
				// content afterwards.
				selectedItemData[i] = table.getItem(selectedIndices[i]).getData();
				if (selectedItemData[i] == null)
				{
					selectedItemData[i] = "";	// OK if application data is lost
				}
			}
		}

		// Determine how many items there are
		int currentItemCount = 0;
		Iterator dataIterator = data.iterator();
		while(dataIterator.hasNext())
		{
			// Get the current row data
			IRowData currentRowData = (IRowData)dataIterator.next();

			// Get the filter target for the row
			String filteredTarget = currentRowData.getFilterTarget();
			boolean hasNoFunctions = DefinitionFilter.hasNoExecutableLines(filteredTarget);

			// With the filter on, rows whose target has no executable lines are left out. This
			// test must match the one in the fill loop.
			if(filterOn && hasNoFunctions)
			{
				continue;
			}

			// Increment the item count
			currentItemCount++;
		}

		// Save the updated count
		int totalItems = currentItemCount;

		// Save the current count
		int currentCount = table.getItemCount();

		// If there are more items than what are previously shown
		for(int i = currentCount; i < totalItems; i++)
		{
			// Create a new table item
			new TableItem(table, SWT.NONE);
		}

		// If there are less items than what are previously shown
		if(totalItems < currentCount)
		{
			// Reduce the size of the table items
			for(int i = currentCount-1; i >= totalItems; i--)
			{
				// Items are removed from the highest index downwards so that the remaining indices
				// stay valid.
				table.remove(i);
			}
		}

		// Now update all data
		currentCount = 0;
		TableItem[] tableItems = table.getItems();
		String[] fillRowData = new String[ table.getColumnCount() ];
		Iterator dataIterator2 = data.iterator();
		while(dataIterator2.hasNext())
		{
			// Get the current row data
			IRowData currentRowData = (IRowData)dataIterator2.next();

			// Get the filter target for the row
			String filteredTarget = currentRowData.getFilterTarget();
			boolean hasNoFunctions = DefinitionFilter.hasNoExecutableLines(filteredTarget);

			// This must be the same skip rule as in the counting pass, or the number of filled
			// items will not match the table size.
			if(filterOn && hasNoFunctions)
			{
				continue;
			}

			// Get the row data
			Object[] rowData = currentRowData.getText();

			// Convert the row values to text
			for(int i = 0, n = rowData.length; i < n; i++)
			{
				// Save the row data value
				fillRowData[i] = rowData[i].toString();
			}

			// Rows are written in sorted-set order into the reused items, starting at index 0.
			tableItems[currentCount].setText(fillRowData);
			tableItems[currentCount].setImage(currentRowData.getImage());
			Object tableData = currentRowData.getData();
			if(tableData != null)
			{
				tableItems[currentCount].setData(tableData);
			}

			currentCount++;
		} // end while(dataIterator2.hasNext())...

		// Resets column 0 title. 
		TableColumn tc = null;
		tc = table.getColumn(0);
		String headerName = unfilteredHeader;
		// The filtered heading is chosen by the filterOn flag alone, not by whether any rows were
		// actually dropped.
		if( filterOn ) 
		{
			headerName = Messages.format("util.ViewFactory.1", new Object[] {unfilteredHeader});
		}
		tc.setText(headerName);

		// Reset selection indices if necessary or possible.
		if (selectedIndices.length > 0)
		{
			boolean currentSelectionInvalid = false;
			// This is the size after the resize. Any saved index at or above it no longer exists.
			int tblSize = table.getItemCount();
			
			// Iterate the table selection indices and validate against
			// the currently validated table items.  For an item that is new
			// or not current indexed search for that item in the set of
			// item still in the table.
			for (int idx = 0; idx < selectedIndices.length; ++idx)
			{
				boolean itemDataEqual = false;
				int tableIndex = selectedIndices[idx];
				
				// See if the current table selection index matches the previous value
				if (tableIndex < tblSize)
				{
					TableItem tableItem = table.getItem(tableIndex);
					// The stored data is never null here, because nulls were replaced with an
					// empty string.
					if (selectedItemData[idx].equals(tableItem.getData()))
					{
						itemDataEqual = true;
					}
				}
				
				// If the item has moved or is new 
				if (itemDataEqual == false)
				{
					currentSelectionInvalid = true;
										
					// Reset the tableIndex to -1 indicating no selection (yet)
					selectedIndices[idx] = -1;
					
					// Search for the item in the set of tableItems.
					for (int itemIdx = 0; itemIdx < tableItems.length; ++itemIdx)
					{
						// Item is already processed or invalid
						if (itemIdx == tableIndex)
						{
							continue;
						}
						
						// Compare item data for equality
						Object tableItemData = tableItems[itemIdx].getData();
						if (selectedItemData[idx].equals(tableItemData))
						{
							selectedIndices[idx] = itemIdx;
							break;	// Found the item
						}								
					}
					
				}
			}
			
			// Reset the table selection as table item selection has been updated
			if (currentSelectionInvalid)
			{
				// The selection is only reset when some index changed.
				table.setSelection(selectedIndices);
			}
		}
		
	}

}
