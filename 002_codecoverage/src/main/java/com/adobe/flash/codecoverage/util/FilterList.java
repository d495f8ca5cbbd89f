/*
 * Builds, inside a given composite, a label, a single-selection SWT list and a column of Add,
 * Remove and optional Up and Down buttons, and keeps the buttons' enabled state in step with the
 * list selection. One internal listener, created lazily, serves the list and every button and
 * picks the action by comparing the event source. New entries come from the subclass's
 * getNewInputObject, and empty or duplicate entries are dropped. An optional external listener is
 * told about selection changes and default selection on the list. The widgets are created in the
 * constructor, which also replaces the parent's layout.
 */
package com.adobe.flash.codecoverage.util;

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

public abstract class FilterList {

    private Label label;

    private List list;

    private Composite buttonBox;

    private Button addButton;

    private Button removeButton;

    private Button upButton;

    private Button downButton;

    /**
     * Shared by the list and all buttons, so its handler dispatches by comparing event.widget
     * against the stored controls.
     */
    private SelectionListener internal;

    /**
     * Only one external listener is kept; it receives widgetSelected from every selectionChanged
     * call and widgetDefaultSelected from the list.
     */
    private SelectionListener external;

    public FilterList(Composite parent, String labelText) {
        this(parent, labelText, true, true);
    }

    /**
     * When an arrow button is not shown its field stays null, and every later use of it checks for
     * null first.
     */
    public FilterList(Composite parent, String labelText, boolean showUpButton, boolean showDownButton) {
        createControl(parent, labelText, showUpButton, showDownButton);
    }

    private void createControl(Composite parent, String labelText, boolean showUpButton, boolean showDownButton) {
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.horizontalSpacing = 5;
        parent.setLayout(layout);
        // Two columns: the list spans numColumns - 1, here one, and the button box takes the
        // other.
        doFillIntoGrid(parent, labelText, 2, showUpButton, showDownButton);
    }

    protected void doFillIntoGrid(Composite parent, String labelText, int numColumns, boolean showUpButton, boolean showDownButton) {
        if(labelText != null) {
            // The label spans every column, which puts it on its own row above the list and
            // buttons.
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
        if(external != null) {
            list.addSelectionListener(external);
        }

        // The list must exist before this call, because getButtonBoxControl calls
        // selectionChanged, which reads the list's selection.
        buttonBox = getButtonBoxControl(parent, showUpButton, showDownButton);
        gd = new GridData();
        gd.verticalAlignment = GridData.BEGINNING;
        buttonBox.setLayoutData(gd);
    }

    private Composite getButtonBoxControl(Composite parent, boolean showUpButton, boolean showDownButton) {
        buttonBox = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();

        layout.marginWidth = 0;
        buttonBox.setLayout(layout);
        createButtons(buttonBox, showUpButton, showDownButton);
        // With nothing selected yet, this leaves Remove, Up and Down disabled; the external
        // listener, if any, gets a null event.
        selectionChanged(null);
        return buttonBox;
    }
    
    private void createButtons(Composite box, boolean showUpButton, boolean showDownButton) {
        addButton = createPushButton(box, Messages.get("util.FilterList.1")); //$NON-NLS-1$
        removeButton = createPushButton(box, Messages.get("util.FilterList.2")); //$NON-NLS-1$
        if(showUpButton) {
            upButton = createPushButton(box, Messages.get("util.FilterList.3")); //$NON-NLS-1$
        }
        if(showDownButton) {
            downButton = createPushButton(box, Messages.get("util.FilterList.4")); //$NON-NLS-1$
        }
    }

    private List getListControl(Composite parent) {
        // SWT.SINGLE allows at most one selected item, which swap and getSelectedItem rely on.
        list = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        list.setFont(parent.getFont());
        list.addSelectionListener(getSelectionListener());

        return list;
    }

    private Label getLabelControl(Composite parent, String labelText) {
        label = new Label(parent, SWT.LEFT);
        label.setFont(parent.getFont());
        if(labelText != null) {
            label.setText(labelText);
        }

        return label;
    }

    protected void addPressed() {
        String input = getNewInputObject();

        // Null, empty and exact duplicate entries are ignored, so each text appears in the list at
        // most once.
        if(input == null || input.length() == 0 || list.indexOf(input) != -1) {
            return;
        }

        if(input != null) {
            list.add(input);
            // The new item is not selected, so this mainly refreshes the buttons and notifies the
            // external listener.
            selectionChanged(null);
        }
    }

    protected abstract String getNewInputObject();

    private Button createPushButton(Composite parent, String key) {
        Button button = new Button(parent, SWT.PUSH);

        button.setText(key);
        button.setFont(parent.getFont());

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Each button is at least 61 dialog units wide, or wider if its label needs it, so long
        // labels are not clipped.
        int widthHint = convertHorizontalDLUsToPixels(button, 61);

        data.widthHint = Math.max(widthHint, button.computeSize(-1, -1, true).x);
        button.setLayoutData(data);
        button.addSelectionListener(getSelectionListener());

        return button;
    }

    /**
     * One horizontal dialog unit is a quarter of the font's average character width: with an
     * 8-pixel average, 61 units give 61 * 2.0 = 122 pixels; the GC is disposed at once because it
     * holds a native resource.
     */
    private int convertHorizontalDLUsToPixels(Control control, int dlus) {
        GC gc = new GC(control);

        gc.setFont(control.getFont());
        int averageWidth = gc.getFontMetrics().getAverageCharWidth();

        gc.dispose();

        double horizontalDialogUnitSize = averageWidth * 0.25;

        return (int) Math.round(dlus * horizontalDialogUnitSize);
    }

    private void createSelectionListener() {
        internal = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Widget widget = event.widget;

                // Comparison is by identity; a hidden arrow button is null and never equals a real
                // event source.
                if(widget == addButton) {
                    addPressed();
                }
                else if(widget == removeButton) {
                    removePressed();
                }
                else if(widget == upButton) {
                    upPressed();
                }
                else if(widget == downButton) {
                    downPressed();
                }
                else if(widget == list) {
                    selectionChanged(event);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                Widget widget = event.widget;

                // Only default selection on the list, such as a double-click or Enter, is passed
                // on; the buttons ignore it.
                if((widget == list) && (external != null)) {
                    external.widgetDefaultSelected(event);
                }
            }
        };
    }

    protected void downPressed() {
        swap(false);
    }

    private SelectionListener getSelectionListener() {
        // Lazy creation lets the list and every button register the same listener instance.
        if(internal == null) {
            createSelectionListener();
        }

        return internal;
    }

    public Shell getShell() {
        // Returns null until the buttons have been created.
        if(addButton == null) {
            return null;
        }

        return addButton.getShell();
    }

    protected void removePressed() {
        // Index is -1 when nothing is selected, in which case nothing is removed.
        int index = list.getSelectionIndex();

        if(index >= 0) {
            list.remove(index);
            selectionChanged(null);
        }
    }

    /**
     * The event is null after changes made in code, and the external listener receives that null.
     */
    private void selectionChanged(SelectionEvent event) {
        int index = list.getSelectionIndex();
        int size = list.getItemCount();

        removeButton.setEnabled(index >= 0);

        if(upButton != null) {
            // Up needs a selected item that is not first and Down one that is not last: with 3
            // items and index 2, Up is enabled and Down is not.
            upButton.setEnabled((size > 1) && (index > 0));
        }

        if(downButton != null) {
            downButton.setEnabled((size > 1) && (index >= 0) && (index < size - 1));
        }

        if(external != null) {
            external.widgetSelected(event);
        }
    }

    public boolean setFocus() {
        return list != null ? list.setFocus() : false;
    }

    /**
     * Depends on the enabling rules above to keep the target within the list; it removes the item,
     * inserts it at the target and reselects it, so [a, b, c] with b selected and Down becomes [a,
     * c, b] with index 2 selected.
     */
    private void swap(boolean up) {
        int index = list.getSelectionIndex();
        int target = up ? index - 1 : index + 1;

        if(index >= 0) {
            // The text is read before remove because removing the item loses it.
            String[] selection = list.getSelection();

            list.remove(index);
            list.add(selection[0], target);
            list.setSelection(target);
        }
        selectionChanged(null);
    }

    protected void upPressed() {
        swap(true);
    }

    /**
     * Unlike selectionChanged, Remove follows only the enabled flag; with no selection,
     * removePressed then does nothing.
     */
    public void setEnabled(boolean enabled) {
        int index = list.getSelectionIndex();
        int size = list.getItemCount();
        list.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        if(upButton != null) {
            upButton.setEnabled(enabled && (size > 1) && (index > 0));
        }
        if(downButton != null) {
            downButton.setEnabled(enabled && (size > 1) && (index >= 0) && (index < size - 1));
        }
    }

    public String[] getItems() {
        return list.getItems();
    }

    public String getSelectedItem() {
        String[] selections = list.getSelection();

        // Returns null when nothing is selected; SWT.SINGLE keeps the count at zero or one.
        return ((selections != null) && (selections.length == 1)) ? selections[0] : null;
    }

    public void setItems(String[] items) {
        // A null array counts as empty; items already in the list, including repeats within the
        // array, are skipped, and the list is appended to, not cleared.
        int length = (items == null) ? 0 : items.length;

        for(int i = 0; i < length; ++i) {
            if(list.indexOf(items[i]) == -1) {
                list.add(items[i]);
            }
        }
    }

    public void clearItems() {
        list.removeAll();
    }

    public void addSelectionListener(SelectionListener listener) {
        external = listener;
    }
}
