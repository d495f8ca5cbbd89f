/*
 * Shows a resizable dialog for editing two lists of definition filter patterns, one for inclusion
 * and one for exclusion, plus a checkbox for excluding top-level definitions. Callers set the
 * starting arrays, the content-assist proposals and an optional listener for the restore button
 * before the dialog area is built, and createDialogArea loads them into two FilterList widgets.
 * Only okPressed copies the edited lists back into the arrays the getters return. Each new pattern
 * comes from a small input dialog with content assist and is normalized to end in ".*". Static
 * helpers turn a filter array into a comma-delimited string and back.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.ui.CodeCoveragePlugin;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DefinitionFilterDialog extends TitleAreaDialog {

    /**
     * Built in createDialogArea, so the update methods, which use these lists directly, need the
     * dialog area to exist already.
     */
    private FilterList includes;

    private FilterList excludes;

    private Button topLevelFilter;

    private Button restore;

    /**
     * Attached to the restore button only if it is set before the dialog area is built; setting it
     * later does not reach an existing button.
     */
    private SelectionListener listener;

    /**
     * Holds the input before the dialog opens and the edited result after OK; it may be null,
     * which setItems treats as an empty list.
     */
    private String[] includeFilters;

    private String[] excludeFilters;

    /**
     * Read each time an input dialog is opened, so the latest array passed to setProposals is the
     * one offered as content assist.
     */
    private String [] proposals;
    
    /**
     * Starting state of the checkbox, kept in step with it by the toggle listener and by
     * updateTopLevelFilter.
     */
    private boolean excludeTopLevel;

    public DefinitionFilterDialog(Shell parentShell) {
        super(parentShell);
        // Adds SWT.RESIZE to the inherited shell style so the user can resize the dialog.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // Each list gets its own child composite because FilterList replaces its parent's layout
        // with a two-column grid.
        includes = new InclusionFilterList(ViewFactory.createComposite(composite, 5, null));
        excludes = new ExclusionFilterList(ViewFactory.createComposite(composite, 5, null));
        // setItems appends only entries that are not already in the list, so duplicates in the
        // arrays show once.
        includes.setItems(includeFilters);
        excludes.setItems(excludeFilters);
        
        topLevelFilter = ViewFactory.createCheckBox(ViewFactory.createComposite(composite, 5, 5, false, true, null),Messages.get("util.DefinitionFilterDialog.5"), excludeTopLevel); //$NON-NLS-1$
        
        topLevelFilter.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e){
                // Flips the field instead of reading the button, which works because the field and
                // the checkbox start equal and every click changes both.
                excludeTopLevel = !excludeTopLevel;
            }
        });
        restore = ViewFactory.createButton(ViewFactory.createComposite(composite, 5, 5, false, true, null), Messages.get("util.DefinitionFilterDialog.1"), SWT.RIGHT); //$NON-NLS-1$
       
        if(listener != null) {
            restore.addSelectionListener(listener);
        }
        
        return composite;
    }

  
    public void setInclusionFilters(String[] filters) {
        includeFilters = filters;
    }
    
    /**
     * Clears first because setItems only appends missing entries; without the clear, old patterns
     * would stay beside the new ones.
     */
    public void updateInclusionFilters(String[] filters) {
        includeFilters = filters;
        includes.clearItems();
        includes.setItems(includeFilters);
    }

    public String[] getInclusionFilters() {
        return includeFilters;
    }

    public void setExclusionFilters(String[] filters) {
        excludeFilters = filters;
    }
    
    public void updateExclusionFilters(String[] filters) {
        excludeFilters = filters;
        excludes.clearItems();
        excludes.setItems(excludeFilters);
    }
    
    /**
     * Sets the field and the checkbox together so the toggle listener keeps flipping from the
     * right value.
     */
    public void updateTopLevelFilter(boolean exclude){
        excludeTopLevel = exclude;
        topLevelFilter.setSelection(excludeTopLevel);
    }

    public String[] getExclusionFilters() {
        return excludeFilters;
    }
    
    public void setProposals(String [] proposals) {
        this.proposals = proposals;
    }

    //restore default filters support
    public void setSelectionListener(SelectionListener l) {
        listener = l;
    }

    @Override
    protected Point getInitialSize() {
        // Uses a larger starting size when the os.name property is exactly "Mac OS X".
        return System.getProperty("os.name").equals("Mac OS X") ?
            new Point(500, 600) : new Point(400, 500);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.get("util.DefinitionFilterDialog.2")); //$NON-NLS-1$
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        setTitle(Messages.get("util.DefinitionFilterDialog.3")); //$NON-NLS-1$
        setMessage(Messages.get("util.DefinitionFilterDialog.4")); //$NON-NLS-1$
        return contents;
    }
    
    @Override
    protected void okPressed() {
        // Runs only on OK, so on cancel the getters still return the arrays last set or updated.
        includeFilters = includes.getItems();
        excludeFilters = excludes.getItems();
        super.okPressed();
    }
    
    @Override
    protected IDialogSettings getDialogBoundsSettings(){
        // Returning the plugin's dialog settings lets JFace save and restore this dialog's size
        // and location.
        return CodeCoveragePlugin.getDefault().getDialogSettings();
    }
    
    // ---------- definition list management ----------


    // Convert the given filter to delimited string
    public static String createList(String [] items) {
        // Each item is followed by a comma and the string also starts with one, so {"a.*", "b.*"}
        // gives ",a.*,b.*," and an empty array gives ",".
        StringBuilder b = new StringBuilder(","); //$NON-NLS-1$
        for(int i = 0; i < items.length; i++) {
            b.append(items[i]);
            b.append(","); //$NON-NLS-1$
        }

        return b.toString();
    }

    // Convert the given filter to string array
    public static String [] parseString(String stringList) {
        // StringTokenizer drops the empty pieces between commas, so ",a.*,b.*," parses back to
        // {"a.*", "b.*"}, which undoes createList.
        StringTokenizer st = new StringTokenizer(stringList, ","); //$NON-NLS-1$
        ArrayList<String> v = new ArrayList<String>(st.countTokens());

        while(st.hasMoreTokens()) {
            String t = st.nextToken();
            if(t != null && t.length() > 0) {
                v.add(t);
            }
        }

        return v.toArray(new String[v.size()]);
    }

    /**
     * Passes false for both arrow buttons, so this list has only Add and Remove.
     */
    class InclusionFilterList extends FilterList {
        InclusionFilterList(Composite parent) {
            super(parent, Messages.get("util.InclusionFilterList.1"), false, false); //$NON-NLS-1$
        }

        @Override
        protected String getNewInputObject() {
            InputDialog d = createInputDialog(getShell(),
                                                         Messages.get("util.InclusionFilterList.2"), //$NON-NLS-1$
                                                         Messages.get("util.InclusionFilterList.3"),  //$NON-NLS-1$
                                                         proposals);
            // Blocking makes open return only after the dialog closes, so getValue is read
            // afterwards; for Cancel InputDialog gives null, which getNewInputString returns as
            // null and addPressed ignores.
            d.setBlockOnOpen(true);
            d.open();
            return getNewInputString(d.getValue());
        }

    }

    /**
     * Like the inclusion list, but with its own label and input dialog text.
     */
    class ExclusionFilterList extends FilterList {
        ExclusionFilterList(Composite parent) {
            super(parent, Messages.get("util.ExclusionFilterList.1"), false, false); //$NON-NLS-1$
        }

        @Override
        protected String getNewInputObject() {
            InputDialog d = createInputDialog(getShell(),
                                                         Messages.get("util.ExclusionFilterList.2"), //$NON-NLS-1$
                                                         Messages.get("util.ExclusionFilterList.3"), //$NON-NLS-1$
                                                         proposals);
            d.setBlockOnOpen(true);
            d.open();
            return getNewInputString(d.getValue());
        }
    }

    /**
     * Turns an entry into a package pattern: null or empty gives null, "*" and anything ending in
     * ".*" pass unchanged, and anything else gains ".*", so "com.foo" becomes "com.foo.*" while
     * "com.foo." becomes "com.foo..*".
     */
    private String getNewInputString(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        if (value.equals("*")) { //$NON-NLS-1$
            return value; 
        }
        if (value.endsWith(".*")) { //$NON-NLS-1$
            return value; 
        }
        return value + ".*"; //$NON-NLS-1$
    }
    
    /**
     * Content assist is attached after super.createDialogArea because the text field exists only
     * once that call has built it.
     */
    private static InputDialog createInputDialog(Shell shell, String dialogTitle, String dialogMessage, final String [] proposals) {
        // Starts with an empty text and a validator that accepts any input.
        InputDialog d = new InputDialog(shell, dialogTitle, dialogMessage, "", new DefinitionValidator()) { //$NON-NLS-1$ 
            @Override
            protected Control createDialogArea(Composite parent) {
                Control c = super.createDialogArea(parent);
                Text t = getText();
                DefinitionProposalProvider p = new DefinitionProposalProvider(proposals);
                new ContentProposalAdapter(t, new TextContentAdapter(), p, null, p.getActivationCharacters());
                return c;
            }
        };
        return d;
    }
    
    /**
     * isValid returns null for every text, which InputDialog treats as valid, so OK is never
     * disabled.
     */
    static class DefinitionValidator implements IInputValidator {

        public String isValid(String newText) {
            return null;
        }
    }

    public boolean isExcludeTopLevel() {
        return excludeTopLevel;
    }

    /**
     * Changes only the field; the checkbox picks it up only if the dialog area is built
     * afterwards.
     */
    public void setExcludeTopLevel(boolean excludeTopLevel) {
        this.excludeTopLevel = excludeTopLevel;
    }
}
