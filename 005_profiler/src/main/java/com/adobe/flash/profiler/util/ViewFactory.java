/*
 * Static helpers for an Eclipse profiler's views. They build SWT controls that lay out in
 * GridLayout, set up table and tree columns, and switch toolbar actions on and off. The main one
 * fills a Table from a sorted set of row data: it filters the rows, totals each column for
 * percentage text, caps the row count and restores the selection. It also opens the workbench
 * view, text editor and UI-thread dialog helpers, turns debugger file locations into paths, and
 * defines a Function value type that pairs a class QName with a function QName.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.editorcore.EditorUtility;
import com.adobe.flexide.mxml.core.editor.IMXMLEditor;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Every member is static, so the class is used without creating instances.
 */
public class ViewFactory
{

    /**
     * Registers a selection provider that ignores listeners and always reports a null selection,
     * so the view's site has a provider without publishing anything.
     */
    public static void initializeActions(ViewPart view)
    {
        ISelectionProvider dummySelectionProvider = new ISelectionProvider()
        {
            public void addSelectionChangedListener(ISelectionChangedListener listener)
            {
            }

            public ISelection getSelection()
            {
                return null;
            }

            public void removeSelectionChangedListener(ISelectionChangedListener listener)
            {
            }

            public void setSelection(ISelection selection)
            {
            }
        };

        // The anonymous provider keeps no state, so every call to initializeActions installs a
        // fresh, independent instance.
        view.getViewSite().setSelectionProvider(dummySelectionProvider);
    }

    /**
     * Creates a <code>Composite</code> control with vertical and horizontal
     * padding equal to <code>padding</code> and with no group behavior.
     */
    public static Composite createComposite(Composite parent, int padding, Color color)
    {
        return createComposite(parent, padding, padding, color);
    }

    /**
     * Passes an indent of zero to the full overload; the fill flags decide whether the composite
     * stretches along each axis.
     */
    public static Composite createComposite(
        final Composite parent,
        final int verticalPadding,
        final int horizontalPadding,
        final boolean fillVerticalSpace,
        final boolean fillHorizontalSpace,
        final Color color)
    {
        return createComposite(parent, verticalPadding, horizontalPadding,
            fillVerticalSpace, fillHorizontalSpace, 0, color);
    }

    /**
     * A single padding value is used both as the outer margin and as the gap between cells. For
     * example, verticalPadding 4 and horizontalPadding 8 give a 4-pixel top and bottom margin, 4
     * pixels between rows, an 8-pixel side margin and 8 pixels between columns.
     */
    public static Composite createComposite(
        final Composite parent,
        final int verticalPadding,
        final int horizontalPadding,
        final boolean fillVerticalSpace,
        final boolean fillHorizontalSpace,
        final int indentSpace,
        final Color color)
    {
        // create new composite with padding
        GridData layoutData = new GridData();
        if (fillHorizontalSpace)
        {
            layoutData.grabExcessHorizontalSpace = true;
            layoutData.horizontalAlignment = GridData.FILL;
        }

        if (fillVerticalSpace)
        {
            layoutData.grabExcessVerticalSpace = true;
            layoutData.verticalAlignment = GridData.FILL;
        }

        layoutData.horizontalIndent = indentSpace;

        // The GridLayout keeps its default of one column, so children stack vertically unless the
        // caller changes numColumns.
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = horizontalPadding;
        layout.verticalSpacing = verticalPadding;
        layout.marginWidth = horizontalPadding;
        layout.marginHeight = verticalPadding;

        // The layout data only works if the parent also uses a GridLayout, as every composite made
        // here does.
        Composite control = new Composite(parent, SWT.NULL);
        if (color != null)
            control.setBackground(color);
        control.setLayoutData(layoutData);
        control.setLayout(layout);
        return control;
    }

    /**
     * Creates a <code>Composite</code> control with vertical and horizontal
     * padding and with no group behavior.
     */
    public static Composite createComposite(
        Composite parent,
        int verticalSpacing,
        int horizontalSpacing,
        Color color)
    {
        // This overload always fills in both directions and has no indent. The single-padding
        // overload and the labelled tree and table wrappers come through here.
        return createComposite(parent, verticalSpacing, horizontalSpacing, true, true, 0 , color);
    }

    /**
     * Builds a titled Group that stretches horizontally but keeps its natural height. The padding
     * is applied to both its margins and its spacing, as in createComposite.
     */
    public static Group createGroup(
        final Composite parent,
        final int padding,
        final Color color,
        final String title)
    {
        // create new group with padding
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        // Unlike the composite and sash helpers, the group does not grab extra vertical space, so
        // it sizes to its content in a tall parent.
        layoutData.grabExcessVerticalSpace = false;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;

        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = padding;
        layout.verticalSpacing = padding;
        layout.marginWidth = padding;
        layout.marginHeight = padding;

        Group control = new Group(parent, SWT.NULL);
        if (color != null)
            control.setBackground(color);
        control.setText(title);
        control.setLayoutData(layoutData);
        control.setLayout(layout);
        return control;
    }

    /**
     * The orientation argument is passed as the SashForm style, such as SWT.HORIZONTAL or
     * SWT.VERTICAL. The form fills and grabs space in both directions.
     */
    public static SashForm createSashForm(
        final Composite parent,
        final int padding,
        final Color color,
        final int orientation)
    {
        // create new sash form with padding
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;

        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = padding;
        layout.verticalSpacing = padding;
        layout.marginWidth = padding;
        layout.marginHeight = padding;

        // A SashForm lays out its own children by sash weights, so the GridLayout set below only
        // takes effect if that control's layout is honoured.
        SashForm control = new SashForm(parent, orientation);
        if (color != null)
            control.setBackground(color);
        control.setLayoutData(layoutData);
        control.setLayout(layout);
        return control;
    }

    /**
     * Creates a tree that fills its parent. With a non-null label, it first builds a zero-padding
     * wrapper composite holding the label above the tree. In that case the tree's parent is the
     * wrapper, and the caller must use getParent() to reach the outer control.
     */
    public static Tree createTree(final Composite parent,
                                  final SelectionListener selectionListener,
                                  final Color color,
                                  final String label,
                                  final int style)
    {
        Composite contentParent = parent;

        // create tree as content if a label is present
        if (label != null)
        {
            // The colour is applied only to the label; the tree keeps its default background.
            contentParent = createComposite(parent, 0, null);
            createLabel(contentParent, color, label);
        }

        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;

        // The style is passed through unchanged, so flags like SWT.FULL_SELECTION or SWT.CHECK
        // come from the caller.
        Tree tree = new Tree(contentParent, style);
        tree.setLayoutData(layoutData);

        if (selectionListener != null)
            tree.addSelectionListener(selectionListener);

        return tree;
    }

    /**
     * Works like createTree, wrapping the table with a label when labelTitle is non-null. The
     * table always gets full-row selection, a border, a visible header and grid lines. The
     * listener passed in is registered as the table's selection listener.
     */
    public static Table createTable(
        final Composite parent,
        final SelectionListener columnListener,
        final Color color,
        final String labelTitle)
    {
        Composite contentParent = parent;

        // create table as content if a label is present
        if (labelTitle != null)
        {
            contentParent = createComposite(parent, 0, null);
            createLabel(contentParent, color, labelTitle);
        }

        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;

        // syncTableWithData relies on this table having at least two columns, since it retitles
        // column 1.
        Table table = new Table(contentParent,
            SWT.FULL_SELECTION | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(layoutData);

        if (columnListener != null)
            table.addSelectionListener(columnListener);

        return table;
    }

    /**
     * The given width is a default. When a Preferences object and a key are both supplied and the
     * stored int is positive, the stored width replaces it. For example, with width 120 and a
     * stored value of 200 the column is 200 wide; a stored 0 or a missing key keeps 120.
     */
    public static TableColumn createColumn(
        final Table table,
        final int width,
        final boolean movable,
        final boolean resizable,
        final int alignment,
        final String text,
        final boolean showPercentage,
        final String toolTip,
        final Preferences preferences,
        final String columnWidth)
    {
        TableColumn c = new TableColumn(table, SWT.NONE);
        c.setWidth(width);
        c.setAlignment(alignment);
        c.setMoveable(movable);
        c.setText(text);
        // The "percentage" flag is read back by showPercentage, which decides which columns get a
        // "(n%)" suffix in syncTableWithData.
        c.setData("percentage", new Boolean(showPercentage));

        if (toolTip != null)
        {
            c.setToolTipText(toolTip);
        }

        if (preferences != null && columnWidth != null)
        {
            int preferenceColumnWidth = preferences.getInt(columnWidth);
            if (preferenceColumnWidth > 0)
            {
                c.setWidth(preferenceColumnWidth);
            }
        }
        return c;
    }

    /**
     * Table column without preference-based widths; passes null for both the preferences and the
     * key.
     */
    public static TableColumn createColumn(
            final Table table,
            final int width,
            final boolean movable,
            final boolean resizable,
            final int alignment,
            final String text,
            final boolean showPercentage,
            final String toolTip)
    {
        return createColumn(table, width, movable, resizable, alignment, text, showPercentage, toolTip, null, null);
    }

    /**
     * Table column with a preference-backed width but no percentage display or tooltip.
     */
    public static TableColumn createColumn(
        final Table table,
        final int width,
        final boolean movable,
        final boolean resizable,
        final int alignment,
        final String text,
        final Preferences preferences,
        final String columnWidth)
    {
        return createColumn(table, width, movable, resizable, alignment, text, false, null, preferences, columnWidth);
    }

    public static TableColumn createColumn(
            final Table table,
            final int width,
            final boolean movable,
            final boolean resizable,
            final int alignment,
            final String text)
    {
        return createColumn(table, width, movable, resizable, alignment, text, false, null);
    }

    /**
     * Tree column counterpart of the table createColumn. It stores the same "percentage" flag but
     * has no preference-backed width.
     */
    public static TreeColumn createColumn(
        final Tree tree,
        final int width,
        final boolean movable,
        final boolean resizable,
        final int alignment,
        final String text,
        final boolean showPercentage,
        final String toolTip)
    {
        TreeColumn c = new TreeColumn(tree, SWT.NONE);
        c.setWidth(width);
        c.setAlignment(alignment);
        c.setMoveable(movable);
        c.setText(text);
        // The flag is stored boxed because widget data only holds objects.
        c.setData("percentage", new Boolean(showPercentage));

        if (toolTip != null)
            c.setToolTipText(toolTip);

        return c;
    }

    public static TreeColumn createColumn(
            final Tree tree,
            final int width,
            final boolean movable,
            final boolean resizable,
            final int alignment,
            final String text)
    {
        return createColumn(tree, width, movable, resizable, alignment, text, false, null);
    }

    /**
     * The label grabs and fills horizontal space in a GridLayout parent. The indent shifts it
     * right by that many pixels within its cell.
     */
    public static Label createLabel(
        final Composite parent,
        final Color color,
        final String message,
        final int style,
        final int horizontalIndent)
    {

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalIndent = horizontalIndent;
        Label control = new Label(parent, style);
        if (color != null)
            control.setBackground(color);
        control.setText(message);
        control.setLayoutData(gridData);
        return control;

    }

    public static Label createLabel(
            final Composite parent,
            final Color color,
            final String message,
            final int style)
    {
        return createLabel(parent, color, message, style, 0);
    }

    public static Label createLabel(
        final Composite parent,
        final Color color,
        final String message)
    {
        return createLabel(parent, color, message, SWT.NONE);
    }

    /**
     * Same layout rules as createLabel. The style decides single or multi-line, border and
     * read-only behaviour.
     */
    public static Text createText(
        final Composite parent,
        final Color color,
        final String text,
        final int style,
        final int horizontalIndent)
    {

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalIndent = horizontalIndent;
        Text control = new Text(parent, style);
        if (color != null)
            control.setBackground(color);
        control.setText(text);
        control.setLayoutData(gridData);
        return control;

    }

    public static Text createText(
            final Composite parent,
            final Color color,
            final String text,
            final int style)
    {
        return createText(parent, color, text, style, 0);
    }

    public static Text createText(
            final Composite parent,
            final Color color,
            final String text)
    {
        // The default style is a single-line field with a border.
        return createText(parent, color, text, SWT.SINGLE | SWT.BORDER);
    }

    /**
     * Creates a label and text field.
     */
    public static Text createLabelText(
        final Composite parent,
        final String labelText,
        final String textValue)
    {

        // Replaces whatever layout the parent had with a one-column grid with 5-pixel margins, so
        // the label sits directly above the text field. The parent should hold nothing else that
        // needs a different layout.
        GridLayout aLayout = new GridLayout();
        aLayout.numColumns = 1;
        aLayout.marginWidth = 5;
        aLayout.marginHeight = 5;
        aLayout.horizontalSpacing = 5;
        parent.setLayout(aLayout);

        ViewFactory.createLabel(parent, null, labelText);
        Text control = ViewFactory.createText(parent, null, "");
        control.setText(textValue);
        return control;
    }

    /**
     * The check box fills its row horizontally; an indent of zero lines it up with its siblings.
     */
    public static Button createCheckBox(
        final Composite parent,
        final String text,
        final boolean checked,
        final int horizontalIndent)
    {

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.horizontalIndent = horizontalIndent;

        Button c = new Button(parent, SWT.CHECK);
        c.setText(text);
        c.setSelection(checked);
        c.setLayoutData(gridData);
        return c;

    }

    public static Button createCheckBox(final Composite parent, final String text, final boolean checked)
    {
        return createCheckBox(parent, text, checked, 0);
    }

    /**
     * horizontalAlignment is used as the GridData alignment for the button inside its grabbed
     * cell, for example GridData.END to push it right.
     */
    public static Button createButton(final Composite parent, final String label, final int horizontalAlignment)
    {
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = horizontalAlignment;

        Button btn = new Button(parent, SWT.NONE);
        btn.setText(label);
        btn.setLayoutData(data);
        return btn;
    }

    /**
     * Radio buttons that share a parent form one exclusive group in SWT, so the caller groups them
     * by choosing the parent.
     */
    public static Button createRadioButton(final Composite parent, final String label)
    {
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = GridData.FILL;

        Button btn = new Button(parent, SWT.RADIO);
        btn.setText(label);
        btn.setLayoutData(data);
        return btn;
    }

    /**
     * Disables every action in the map, then enables only those named in actionIDs. Names that are
     * not in the map are skipped. For example, with actions {a, b, c} and ids {b, x}, only b ends
     * up enabled.
     */
    public static void enableToolbar(
        final Map<String, IAction> barActions,
        final String[] actionIDs)
    {
        Iterator<String> i = barActions.keySet().iterator();
        while (i.hasNext())
        {
            String actionID = i.next();
            IAction action = barActions.get(actionID);
            action.setEnabled(false);
        }

        // A null list leaves all actions disabled.
        if (actionIDs == null)
            return;

        int actionCount = actionIDs.length;
        for (int c = 0; c < actionCount; c++)
        {
            IAction action = barActions.get(actionIDs[c]);
            if (action != null)
                action.setEnabled(true);
        }
    }

    /**
     * Sets one action's enabled state by id. An unknown id does nothing.
     */
    public static void enableToolbarAction(
            final Map<String, IAction> barActions,
            final String action, boolean enable)
    {
        IAction toolbarAction = barActions.get(action);
        if (toolbarAction != null)
            toolbarAction.setEnabled(enable);
    }


    /**
     * Opens or activates a view instance by primary and secondary id. When the workbench returns a
     * view, the pair is recorded in the Info object. On PartInitException the error is logged and
     * null is returned. secondaryId must not be null, since it is edited before use.
     */
    public static IViewPart showView(IViewPart view, String viewId, Info info, String secondaryId)
    {
        // The Eclipse workbench rejects secondary ids that contain a colon, so colons become
        // spaces. For example, "a:b" becomes "a b", and the same altered id is what gets recorded
        // below.
        secondaryId = secondaryId.replace(':', ' ');

        try
        {
            IWorkbenchPage page = view.getSite().getPage();
            IViewPart viewPart = page.showView(viewId, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
            // Only views that were actually shown are recorded.
            if (viewPart != null)
                info.addView(viewId, secondaryId);

            return viewPart;
        }
        catch (PartInitException ex)
        {
            GlobalLog.log(null, ex);
            return null;
        }
    }

    /**
     * Convenience form with no filtering, no builtin exclusion, no row limit and totals computed
     * from the data.
     */
    public static void syncTableWithData(
        final Table table,
        final SortedSet<? extends IRowData> data,
        final boolean isPercentage)
    {
        syncTableWithData(table, data, null, isPercentage, null, false, Integer.MAX_VALUE);
    }

    /**
     * Like the full form, but percentages are always taken against the computed column totals.
     */
    public static void syncTableWithData(
        final Table table,
        final SortedSet<? extends IRowData> data,
        final boolean isPercentage,
        final DefinitionFilter packageFilter,
        final boolean excludeBuiltins,
        final int maxNumberOfRows)
    {
        syncTableWithData(table, data, null, isPercentage, packageFilter, excludeBuiltins, maxNumberOfRows);
    }

    /**
     * Populates the table rows from the given data.
     *
     * @param table - the <code>Table</code> that is to be populated
     * @param data - the data to populate rows with
     * @param denominators - an optional set of values to use in determining
     * percentage calculations.  If this is not used, the column totals of
     * the shown rows are used.
     * @param isPercentage - whether percentages are appended to numeric values
     * @param packageFilter - an optional filter for the rows' packages
     * @param excludeBuiltins - whether unnamed builtins are left out
     * @param maxNumberOfRows - the maximum number of rows shown
     */
    public static void syncTableWithData(
        final Table table,
        final SortedSet<? extends IRowData> data,
        long[] denominators,
        final boolean isPercentage,
        final DefinitionFilter packageFilter,
        final boolean excludeBuiltins,
        final int maxNumberOfRows)
    {
        // A disposed or missing table, or missing data, leaves the table untouched.
        if ((table == null) || (data == null) || table.isDisposed())
            return;

        // Redraw is suspended while items are added, removed and rewritten. It is switched back on
        // at the end so the table repaints once.
        table.setRedraw(false);

        // Save selection
        int selectionIndices[] = table.getSelectionIndices();
        // The data objects of the selected rows are saved so the same logical rows can be found
        // again after the rows are rewritten and possibly reordered.
        Object selectionData[] = null;

        if (selectionIndices.length >= 0)
        {
            selectionData = new Object[selectionIndices.length];
            for (int c = 0; c < selectionIndices.length; c++)
            {
                selectionData[c] = table.getItem(selectionIndices[c]).getData();

                // TODO: find out how to compare a null object.
                if (selectionData[c] == null)
                    selectionData[c] = "";
            }
        }

        // First pass: counts the rows that survive the filter, which sets how many table items are
        // needed.
        int dataPointCount = 0;
        Iterator<? extends IRowData> dataIterator = data.iterator();
        while (dataIterator.hasNext())
        {
            IRowData datapoint = dataIterator.next();
            String packageName = datapoint.getFilterTarget();
            String builtinName = datapoint.getBuiltinFilterTarget();
            // The same two-part filter is applied in all three passes. A row is dropped when
            // builtins are excluded and the row is an unnamed builtin. It is also dropped when a
            // package filter rejects its package, unless the row is a builtin, which always passes
            // the package filter.
            boolean isBuiltinDatapoint = DefinitionFilter.isUnNamedBuiltin(packageName, builtinName);
            if ((excludeBuiltins && isBuiltinDatapoint) ||
                (packageFilter != null && !packageFilter.pass(packageName) && !isBuiltinDatapoint))
            {
                continue;
            }
            ++dataPointCount;
        }
        
        // One flag per column, taken from the "percentage" data set by createColumn.
        boolean showPercentages[] = showPercentage(table);
        // Caller-supplied denominators are used as they are. Otherwise a second pass totals each
        // percentage column over the filtered rows only, not just the rows that fit under
        // maxNumberOfRows.
        long[] chartBusyTimes = denominators;
        if (chartBusyTimes == null)
        {
            // The totals array and strData are sized by the column count. Each row's getText array
            // must be no longer than the number of columns.
            chartBusyTimes = new long[table.getColumnCount()];
            dataIterator = data.iterator();
            while (dataIterator.hasNext())
            {
                IRowData datapoint = dataIterator.next();
                String packageName = datapoint.getFilterTarget();
                String builtinName = datapoint.getBuiltinFilterTarget();
                boolean isBuiltinDatapoint = DefinitionFilter.isUnNamedBuiltin(packageName, builtinName);
                if ((excludeBuiltins && isBuiltinDatapoint) ||
                    (packageFilter != null && !packageFilter.pass(packageName) && !isBuiltinDatapoint))
                {
                    continue;
                }
                Object[] dataPoints = datapoint.getText();
                int pointCount = dataPoints.length;
                for (int c = 0; c < pointCount; ++c)
                {
                    // Only numeric cells in flagged columns count, and only when isPercentage is
                    // set, so other columns keep a total of zero.
                    if (isPercentage && showPercentages[c] && (dataPoints[c] instanceof Number))
                        chartBusyTimes[c] += ((Number)dataPoints[c]).longValue();
                }
            }
        }
    
        // Make table size as large as data size
        int newItemsCount = dataPointCount > maxNumberOfRows ? maxNumberOfRows : dataPointCount;
        // Items are grown or shrunk from the end to match min(filtered count, maxNumberOfRows).
        // For example, 50 filtered rows with a limit of 20 and 25 existing items removes items 24
        // down to 20.
        int itemCount = table.getItemCount();
        for (int i = itemCount; i < newItemsCount; i++)
        {
            new TableItem(table, SWT.NONE);
        }

        // Remove extra items
        if (newItemsCount < itemCount)
        {
            // Removing from the highest index down keeps the lower indices stable during the loop.
            for (int i = itemCount - 1; i >= newItemsCount; i--)
            {
                table.remove(i);
            }
        }

        // Move data from IRowData to TableItem
        itemCount = 0;
        // Fetched after resizing, so its length equals the new item count and matches the rows
        // written below.
        TableItem[] tableItems = table.getItems();
        // One buffer is reused for every row. setText takes the values at call time.
        String[] strData = new String[table.getColumnCount()];
        dataIterator = data.iterator();
        // Third pass: filtered rows are written in the set's sort order until the row limit is
        // reached.
        while (dataIterator.hasNext() && itemCount < maxNumberOfRows)
        {
            IRowData datapoint = dataIterator.next();
            String packageName = datapoint.getFilterTarget();
            String builtinName = datapoint.getBuiltinFilterTarget();
            boolean isBuiltinDatapoint = DefinitionFilter.isUnNamedBuiltin(packageName, builtinName);
            if ((excludeBuiltins && isBuiltinDatapoint) ||
                (packageFilter != null && !packageFilter.pass(packageName) && !isBuiltinDatapoint))
            {
                continue;
            }
            Object[] dataPoints = datapoint.getText();
            int pointCount = dataPoints.length;
            for (int c = 0; c < pointCount; ++c)
            {
                if (isPercentage && showPercentages[c] && dataPoints[c] instanceof Number)
                {
                    float percentage = ((Number)dataPoints[c]).floatValue();
                    // The suffix is computed against the column total. For example, 25 out of a
                    // total of 200 shows as "25 (12.5%)".
                    strData[c] = dataPoints[c].toString() + getPercentage(percentage, chartBusyTimes[c]);
                }
                else
                {
                    strData[c] = dataPoints[c].toString();
                }
            }
            // Both the text and the image of the reused item are overwritten, so nothing from the
            // row's previous occupant remains except cells beyond this row's point count.
            tableItems[itemCount].setText(strData);
            tableItems[itemCount].setImage(datapoint.getImage());
            // save row data, null if the row has none; the selection matching below compares
            // against it
            Object rowData = datapoint.getData();
            tableItems[itemCount].setData(rowData);
            itemCount++;
        }

        // Set the name column with the filter title
        TableColumn nameColumn = table.getColumn(1);
        // Column 1 is retitled from the plain title stored under its "text" data key. The message
        // format wraps that title whenever a non-empty package filter or builtin exclusion is
        // active, and the plain title is restored otherwise. The caller must have set that key, or
        // toString fails.
        nameColumn.setText((packageFilter != null && !packageFilter.isEmpty()) || excludeBuiltins ?
                           Messages.format("util.ViewFactory.1", new Object[] { nameColumn.getData("text").toString() }) :
                           nameColumn.getData("text").toString());

        // If the selection has changed then restore it.
        if (selectionIndices.length > 0)
        {
            // We need to update the selection indices if the selected item's
            // location has changed.  We need to do this by checking to see if
            // the selected item is still at the same index.  If not then we
            // need to figure out where it went.
            boolean selectionChanged = false;
            int tableItemCount = table.getItemCount();
            for (int i = 0; i < selectionIndices.length; i++)
            {
                boolean selectedIndexOK = false;

                // Check to see if the item selected in the table is the same
                // one as was selected before.  Not all items in the table will
                // have code data on it so check the selectionData array to
                // determine whether this selected item had code data or not.
                int selectedIndex = selectionIndices[i];
                // A saved index past the new end of the table can no longer hold its row, so it
                // always goes to the search below.
                if (selectedIndex < tableItemCount)
                {
                    TableItem selectedTableItem = table.getItem(selectedIndex);
                    // Saved null data was replaced by "" when saving, and "".equals(null) is
                    // false. A row without data therefore never counts as staying in place, and is
                    // only matched again by a row whose data equals "".
                    if (selectionData != null && selectionData[i].equals(selectedTableItem.getData()))
                        selectedIndexOK = true;
                }

                // If it looks like the selection has changed then we've got to
                // move the selection to the item that contains the originally
                // selected data.
                if (!selectedIndexOK)
                {
                    selectionChanged = true;

                    // Clear the existing selection item
                    selectionIndices[i] = -1;
                    // Searches every other row for data equal to the saved value. The first match
                    // becomes the new index, and the slot stays -1 if nothing matches.
                    for (int computedIndex = 0; computedIndex < tableItems.length; computedIndex++)
                    {
                        if (computedIndex != selectedIndex)
                        {
                            Object currentData = tableItems[computedIndex].getData();
                            if (selectionData != null && selectionData[i].equals(currentData))
                            {
                                selectionIndices[i] = computedIndex;
                                break;
                            }
                        }
                    }
                }
            }

            // The selection is reset only when at least one index moved or vanished. An unchanged
            // selection is left alone.
            if (selectionChanged)
                table.setSelection(selectionIndices);
        }

        // Turning redraw back on and forcing a repaint shows all the changes made above at once.
        table.setRedraw(true);
        table.redraw();
    }

    /**
     * Builds one flag per column. A column with no "percentage" data, such as one added without
     * these helpers, reads as false.
     */
    private static boolean[] showPercentage(Table table)
    {
        TableColumn[] columns = table.getColumns();
        boolean[] showPercentages = new boolean[columns.length];
        int count = showPercentages.length;
        for (int c = 0; c < count; ++c)
        {
            final Boolean showPercentage = (Boolean)columns[c].getData("percentage");
            showPercentages[c] = showPercentage != null && showPercentage.booleanValue();
        }
        return showPercentages;
    }

    /**
     * Returns the share as a parenthesised percentage rounded to two decimals.
     */
    private static String getPercentage(float percentage, float chartBusyTime)
    {
        // Multiplying by 10000, rounding, then dividing by 100 keeps two decimals. For example,
        // 1/3 gives 0.3333 × 10000 = 3333.33, rounded to 3333, then divided by 100 gives 33.33.
        percentage = (Math.round(( percentage / chartBusyTime) * 10000)) / 100f;
        return " (" + percentage + "%)";
    }

    /**
     * A function is identified by an optional class name and a function name.
     */
    public static class Function
    {
        public Function()
        {
        }

        /**
         * The class name may be null for a function outside a class. The function name is assumed
         * non-null, since equals, hashCode and the string methods use it without a check.
         */
        public Function(QName className, QName functionName)
        {
            this.className = className;
            this.functionName = functionName;
        }

        public void setFunction(QName className, QName functionName)
        {
            this.className = className;
            this.functionName = functionName;
        }

        public QName getClassName()
        {
            return className;
        }

        public QName getFunctionName()
        {
            return functionName;
        }

        /**
         * Two functions are equal when their function names are equal and their class names are
         * both null or equal.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof Function)
            {
                Function f = (Function)obj;
                if (classNameEquals(f.className) && functionName.equals(f.functionName))
                {
                    return true;
                }
            }
            return false;
        }

        public boolean equals(QName className, QName functionName)
        {
            if (classNameEquals(className) && this.functionName.equals(functionName))
            {
                return true;
            }
            return false;
        }

        /**
         * Built from the same fields as equals, so equal functions hash alike. With no class, the
         * hash is just the function name's hash.
         */
        public int hashCode()
        {
            return className != null ? className.hashCode() ^ functionName.hashCode() :
                                        functionName.hashCode();
        }

        /**
         * A null-safe class name comparison: two nulls match, and one null never matches a
         * non-null name.
         */
        private boolean classNameEquals(QName className)
        {
            if ((this.className == null && className == null) ||
                    (this.className != null && className != null && this.className.equals(className)))
            {
                return true;
            }
            return false;
        }

        /**
         * The package is the class's namespace, or the function's own namespace when there is no
         * class.
         */
        public String getPackage()
        {
            return className != null ? className.getNamespaceURI() :
                                       functionName.getNamespaceURI();
        }

        /**
         * With a class, the result joins the class's local part, a dot and the function name's
         * full string. Without one, only the function's local part is used.
         */
        public String getFunction()
        {
            return className != null ? className.getLocalPart() + "."  + functionName.toString() :
                                       functionName.getLocalPart();
        }

        /**
         * Orders by class name first, then by function name. When this function has no class, only
         * the function names are compared.
         */
        public int compareTo(Function f)
        {
            int result = className != null ? className.compareTo(f.className) : 0;
            if (result == 0)
            {
                return functionName.compareTo(f.functionName);
            }
            return result;
        }

        public String toString()
        {
            return className == null ? functionName.toString() :
                                       className.toString() + "." + functionName.toString();
        }

        /**
         * Mutable through setFunction, so a Function should not change while it is a key in a
         * hash-based collection.
         */
        private QName className;
        private QName functionName;
    }

    /**
     * Converts a debugger file location of the form
     * "sourcePath;package;fileName" into a file path.
     * 
     * @param location debugger-specified file location
     * @return converted file path
     */
    public static String convertDebugFilePath(String location)
    {
        // Null or empty input is returned unchanged.
        if (location == null || location.length() == 0)
            return location;

        // On Mac OS X, backslashes are turned into the local separator before parsing, so the
        // joined path below uses one kind of separator.
        String os = System.getProperty("os.name");
        if (os.equals("Mac OS X"))
        {
            location = location.replace('\\', File.separatorChar);
        }

        String classpath = "";
        String packageName = "";

        // Splits "sourcePath;package;fileName" at the first two semicolons. For example,
        // "src;com/x;Main.as" gives classpath "src", package "com/x" and file "Main.as", which
        // join to "src/com/x/Main.as" on a slash-separated system.
        int dotIndex = location.indexOf(';');
        if (dotIndex != -1)
        {
            classpath = location.substring(0, dotIndex);
        }
        // With no first semicolon, dotIndex is -1, so the search restarts at index 0 and also
        // finds nothing.
        int nextDotIndex = location.indexOf(';', dotIndex + 1);
        if (nextDotIndex != -1)
        {
            packageName = location.substring(dotIndex + 1, nextDotIndex);
        }

        // When there is no second semicolon, nextDotIndex is -1 and this substring is the whole
        // location.
        String normalFilename = location.substring(nextDotIndex + 1);
        String result;
        // The parts are joined only when both semicolons were found. With zero or one semicolon,
        // the location is returned as it is, after the separator change on Mac OS X.
        if (!location.equals(normalFilename))
        {
            result = classpath + File.separator + packageName + File.separator + normalFilename;
        }
        else
        {
            result = location;
        }

        return result;
    }

    /**
     * Open a file in the editor and show it at the selected line.
     *
     * @param page to open editor in.
     * @param fileName to open.
     * @param lineNum to show.
     */
    public static void openEditor(
        Shell shell,
        final IWorkbenchPage page,
        final String fileName,
        final int lineNum)
    {
        // The shell argument is not used; opening and finding the editor is left to
        // openEditorInternal.
        final ITextEditor editor = openEditorInternal(page, fileName);
        if (editor == null)
            return;

        // Use the document provider of the editor itself
        IDocumentProvider provider = editor.getDocumentProvider();
        // The document is read through the editor's own provider, so the line offsets match the
        // text the editor shows.
        IDocument doc = provider.getDocument(editor.getEditorInput());

        // Reveal the line.
        try
        {
            int line = Math.max(lineNum - 1, 0);
            if (doc != null)
                editor.selectAndReveal(doc.getLineOffset(line), 0);
        }
        catch (BadLocationException ex) {
            /*ignore*/
        }
    }
    
    /**
     * Open a file in the editor and show the given text range.
     *
     * @param page to open editor in.
     * @param fileName to open.
     * @param offset to show.
     * @param length to show.
     */
    public static void openEditor(
        final IWorkbenchPage page,
        final String fileName,
        final int offset,
        final int length)
    {
        // offset and length are character positions in the editor's document. The caller is
        // responsible for keeping them in range.
        final ITextEditor editor = openEditorInternal(page, fileName);
        if (editor == null)
            return;

        // Reveal the text range.
        editor.selectAndReveal(offset, length);
    }

    /**
     * Opens the file by path, then takes whatever editor part is now active as the one just
     * opened. An MXML editor is unwrapped to its inner text editor. It returns null for an empty
     * name or when the active part is not a text editor.
     */
    public static ITextEditor openEditorInternal(
        final IWorkbenchPage page,
        final String fileName)
    {
        if (fileName == null || fileName.length() == 0)
            return null;

        // open file
        EditorUtility.openEditorForFilePath(fileName);

        // get editor
        Object editor = EditorUtility.getActiveEditorPart();
        
        // The MXML editor is not itself an ITextEditor, so its embedded text editor is used for
        // line offsets and selection.
        if (editor instanceof IMXMLEditor)
        {
            editor = ((IMXMLEditor)editor).getTextEditor();
        }
        
        if (!(editor instanceof ITextEditor))
        {
            return null;
        }

        return (ITextEditor)editor;
    }
    
    /**
     * Shows an informational dialog with a "don't show again" toggle, unless the stored preference
     * is already "always".
     */
    public static void showTabbedBrowserWarning(final IPreferenceStore store)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                // When the user ticks the toggle, JFace's MessageDialogWithToggle writes "always"
                // under this same key in the store, which is what this check reads.
                String alwaysString = store.getString("com.adobe.flash.profiler.preference.warning.TabbedBrowsing");
                boolean always = "always".equals(alwaysString);
                if (!always)
                {
                    MessageDialogWithToggle.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                        Messages.getString("ui.ProfilerPlugin.2"), Messages.getString("ui.ProfilerPlugin.3"),
                        Messages.getString("ui.ProfilerPlugin.4"), always, store,
                        "com.adobe.flash.profiler.preference.warning.TabbedBrowsing");
                }
            }
        };

        // syncExec blocks the calling thread until the dialog is closed, and does nothing once the
        // display is disposed.
        Display d = PlatformUI.getWorkbench().getDisplay();
        if (!d.isDisposed())
            d.syncExec(r);
    }

    public static void showInvalidMovieTypeError(String message)
    {
        showErrorMessage(message);
    }

    /**
     * Shows an error dialog on the UI thread, so it can be called from any thread.
     */
    public static void showErrorMessage(final String message)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    Messages.getString("ui.ProfilerPlugin.2"),
                    message);
            }
        };

        // asyncExec queues the dialog and returns at once, so the caller does not wait for the
        // user to dismiss it.
        Display d = PlatformUI.getWorkbench().getDisplay();
        if (!d.isDisposed())
            d.asyncExec(r);
    }
}
