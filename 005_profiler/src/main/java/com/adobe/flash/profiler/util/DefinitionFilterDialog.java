/*
 * Lets the user edit inclusion and exclusion definition filters and a few profiler limits, and
 * saves the limits to the plugin preference store. Callers pass initial filters, proposals and an
 * optional selection listener through the set methods before the dialog opens, because
 * createDialogArea copies them into two FilterList controls and attaches the listener to the
 * restore button. The update methods change both a field and its live control, so they only work
 * after the dialog area exists. On OK, okPressed reads the lists and checkboxes back into fields,
 * parses both number fields, writes the values to preferences and closes, while a bad number keeps
 * the dialog open. createList and parseString turn a filter array into one comma-separated string
 * and back.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flash.codecoverage.util.DefinitionProposalProvider;
import com.adobe.flash.profiler.ui.ProfilerPlugin;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Definition filter dialog box class.
 *
 */
public class DefinitionFilterDialog extends TitleAreaDialog
{
    /**
     * Created in createDialogArea, so these stay null until the dialog opens; the update methods
     * and okPressed use them without a null check.
     */
    private FilterList includes;
    private FilterList excludes;
    private Button restore;
    private Button globalFilter;
    private Text maxCountField;
    /**
     * Attached only to the restore button, and only if it is set before createDialogArea runs.
     */
    private SelectionListener listener;
    /**
     * Copied into the lists when the dialog area is built and replaced with the lists' contents on
     * OK; the getters return whichever is current.
     */
    private String[] includeFilters;
    private String[] excludeFilters;
    /**
     * Content-assist candidates for the add prompts; read each time Add is pressed, so a later
     * setProposals still takes effect.
     */
    private String[] proposals;
    private int maxCount;
    private boolean excludeBuiltins;
    private int maxGCPaths;
    private Text maxGCPathsField;
    private boolean allInstancePaths;
    private Button allInstance;
    /**
     * Fetched in createDialogArea and written in okPressed.
     */
    private IPreferenceStore preferences;
    

    public DefinitionFilterDialog(Shell parentShell)
    {
        super(parentShell);
        // Adds RESIZE to the default shell style so the user can resize the dialog.
        this.setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);
        // The controls below start from these preferences, not from the values passed to
        // setMaxCount, setMaxGCPaths or setBuiltinFilter.
        preferences = ProfilerPlugin.getDefault().getPreferenceStore();
        
        // Create main layout with 3 columns and
        // parent container will decide width and height
        Composite newParent = ViewFactory.createComposite(composite, 3, null);
        
        // Create the inclusion list control
        includes = new InclusionFilterList(newParent);
        
        // Create the exclusion list control
        excludes = new ExclusionFilterList(newParent);
        
        // Fill the lists with the current filters
        includes.setItems(includeFilters);
        // setItems ignores a null array, so a list starts empty when no filters were set.
        excludes.setItems(excludeFilters);
                
        // Add a field to set the global filter
        globalFilter = ViewFactory.createCheckBox(newParent, Messages.getString("util.DefinitionFilterDialog.1"), 
            preferences.getBoolean("com.adobe.flash.profiler.Builtins"));
        // Flips the field on each click; okPressed later reads the checkbox itself, so the saved
        // value follows the box.
        globalFilter.addSelectionListener(new SelectionAdapter()
        {
			public void widgetSelected(SelectionEvent e)
			{
				excludeBuiltins = !excludeBuiltins;
			}
        });
                      
        // Create a layout with preset width  
        restore = ViewFactory.createButton(ViewFactory.createComposite(composite, SWT.NONE, 5, false, true, null), 
            Messages.getString("util.DefinitionFilterDialog.2"), SWT.RIGHT);
        // The listener must be set with setSelectionListener before the dialog opens, since it is
        // attached only here.
        if (listener != null)
            restore.addSelectionListener(listener);
            
        // Add a field to set the max count
        maxCountField = ViewFactory.createLabelText(ViewFactory.createComposite(composite, SWT.NONE, 5, 
            false, true, null), Messages.getString("util.DefinitionFilterDialog.3"), Integer.toString(preferences.getInt("com.adobe.flash.profiler.MaxCount")));
        // Only shows or clears an error message while typing; okPressed parses the text again and
        // stays open on bad input. Empty text gives one message, text Integer.parseInt rejects,
        // such as "12a" or "99999999999", gives another that includes the value, and any parsable
        // int, negatives included, clears the message.
        maxCountField.addModifyListener(new ModifyListener()
        {
			public void modifyText(ModifyEvent e)
			{
                String value = maxCountField.getText();
                
                if ((value == null) || value.length() == 0)
                {
                    setErrorMessage(Messages.getString("util.DefinitionFilterDialog.4"));
                }
                else
                {
                   try
                   {
                       Integer.parseInt(value);
                   	   setErrorMessage(null);
                   }
                   catch(NumberFormatException er)
                   {
                       setErrorMessage(Messages.format("util.DefinitionFilterDialog.5", new Object[] {value}));
                   }                      
                }
			}
        });

        // Add a field to set the max gc paths
        maxGCPathsField = ViewFactory.createLabelText(ViewFactory.createComposite(composite, 2, 5, 
            false, true, null), Messages.getString("util.DefinitionFilterDialog.9"), 
            Integer.toString(preferences.getInt("com.adobe.flash.profiler.MaxGCPaths")));
        // Same check as the max count field, with its own empty-text message.
        maxGCPathsField.addModifyListener(new ModifyListener()
        {
			public void modifyText(ModifyEvent e)
			{
                String value = maxGCPathsField.getText();
                
                if ((value == null) || value.length() == 0)
                {
                    setErrorMessage(Messages.getString("util.DefinitionFilterDialog.9"));
                }
                else
                {
                   try
                   {
                       Integer.parseInt(value);
                   	   setErrorMessage(null);
                   }
                   catch(NumberFormatException er)
                   {
                       setErrorMessage(Messages.format("util.DefinitionFilterDialog.5", new Object[] {value}));
                   }                      
                }
			}
        });
        
        // Add a field to set the allInstancePaths flag
        allInstancePaths = preferences.getBoolean("com.adobe.flash.profiler.InstancePaths");
        if(allInstancePaths)
            maxGCPathsField.setEnabled(false);
        else
            maxGCPathsField.setEnabled(true);
        allInstance = ViewFactory.createCheckBox(ViewFactory.createComposite(composite, 3, 5, false, 
            true, null), Messages.getString("util.DefinitionFilterDialog.10"), allInstancePaths);
        // Toggles the field to track the checkbox and enables the GC paths field only when all
        // instance paths is off.
        allInstance.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {   
                allInstancePaths = !allInstancePaths;
                // All instance paths disables the max gc paths field
                if (allInstancePaths)
                {
                    maxGCPathsField.setEnabled(false);
                    // The GC paths value is not read in this state, so its error message is
                    // cleared.
                    setErrorMessage(null);
                }
                else
                {
                    maxGCPathsField.setEnabled(true);
                    String value = maxGCPathsField.getText();
                    // Only empty text is flagged on re-enabling; non-numeric text is caught later
                    // by okPressed.
                    if ((value == null) || value.length() == 0)
                    {
                        setErrorMessage(Messages.getString("util.DefinitionFilterDialog.9"));
                    }
                }
            }
        });
        
        // Ties the dialog area to a help context id and shows the help button.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.DefinitionFilterDialog"); //$NON-NLS-1$
        this.setHelpAvailable(true);

        return composite;
    }
    
    /**
     * Must be called before the dialog opens for the filters to appear in the list.
     */
    public void setInclusionFilters(String[] filters)
    {
        this.includeFilters = filters;
    }
    
    /**
     * Replaces the list contents rather than merging them; needs the dialog area, since includes
     * is null before it is built.
     */
    public void updateInclusionFilters(String[] filters)
    {
        this.includeFilters = filters;
        this.includes.clearItems();
        this.includes.setItems(this.includeFilters);
    }
    
    /**
     * Returns the array last set, or the list contents once OK has been pressed.
     */
    public String[] getInclusionFilters()
    {
        return this.includeFilters;
    }
    
    public void setExclusionFilters(String[] filters)
    {
        this.excludeFilters = filters;
    }
    
    /**
     * Like updateInclusionFilters, for the exclusion list.
     */
    public void updateExclusionFilters(String[] filters)
    {
        this.excludeFilters = filters;
        this.excludes.clearItems();
        this.excludes.setItems(this.excludeFilters);
    }
    
    public String[] getExclusionFilters()
    {
        return this.excludeFilters;
    }
    
    /**
     * Only stores the value; the max count field shows the preference, and OK overwrites this with
     * the parsed field text.
     */
    public void setMaxCount(int count)
    {
        this.maxCount = count;
    }
    
    public int getMaxCount()
    {
        return this.maxCount;
    }

    /**
     * Only stores the value; OK replaces it with the parsed field text unless all instance paths
     * is on.
     */
    public void setMaxGCPaths(int count)
    {
        this.maxGCPaths  = count;
    }
    
    public void setAllInstancePaths(boolean allIns)
    {
        this.allInstancePaths = allIns;
    }

    /**
     * If all instance paths was on when OK was pressed, this keeps its earlier value.
     */
    public int getMaxGCPaths()
    {
        return this.maxGCPaths;
    }
    
    public boolean getAllInstancePaths()
    {
        return this.allInstancePaths;
    }
    
    public void setProposals(String[] proposals)
    {
        this.proposals = proposals;
    }
    
    /**
     * Sets the field only; the checkbox itself starts from the preference.
     */
    public void setBuiltinFilter(boolean f)
    {
        this.excludeBuiltins = f;
    }
    
    /**
     * Updates both the field and the checkbox, so the dialog area must already exist.
     */
    public void updateBuiltinFilter(boolean f)
    {
        this.excludeBuiltins = f;
        globalFilter.setSelection(excludeBuiltins);
    }
    
    /**
     * Writes the number into the field and enables it whatever the all-instance flag is;
     * updateAllInstancePaths sets the enabled state from that flag.
     */
    public void updateMaxGCPaths(int maxGCPaths)
    {
        this.maxGCPaths = maxGCPaths;
        maxGCPathsField.setText(Integer.toString(this.maxGCPaths));
        maxGCPathsField.setEnabled(true);
    }
    
    /**
     * Sets the field, the checkbox and the GC paths field's enabled state together, as a user
     * click would.
     */
    public void updateAllInstancePaths(boolean allInstancePaths)
    {
        this.allInstancePaths = allInstancePaths;
        allInstance.setSelection(this.allInstancePaths);
        if(allInstancePaths)
            maxGCPathsField.setEnabled(false);
        else
            maxGCPathsField.setEnabled(true);
    }
  
    public boolean getBuiltinFilter()
    {
        return this.excludeBuiltins;
    }
    
    public void setSelectionListener(SelectionListener l)
    {
        this.listener = l;
    }
    
    protected Point getInitialSize() 
    {
        // 500 by 600 pixels on macOS, 460 by 560 elsewhere.
        return Platform.getOS().equals(Platform.OS_MACOSX) ? new Point(500, 600) : new Point(460, 560);
    }

    protected void configureShell(Shell newShell) 
    {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("util.DefinitionFilterDialog.6"));
    }

    protected Control createContents(Composite parent) 
    {
        Control contents = super.createContents(parent);
        // Title and message are set after super.createContents, because the title area they go
        // into is built there.
        setTitle(Messages.getString("util.DefinitionFilterDialog.7"));
        setMessage(Messages.getString("util.DefinitionFilterDialog.8"));
        
        return contents;
    }
    
	protected void okPressed()
	{
	    // Lists and the builtin checkbox are copied before any parsing, so these fields change
	    // even when a bad number keeps the dialog open.
	    this.includeFilters = this.includes.getItems();
	    this.excludeFilters = this.excludes.getItems();
	    this.excludeBuiltins = globalFilter.getSelection();
	    // Returns without closing if the text is empty or not a number, since the modify
	    // listener only shows a message.
	    try
	    {
	        this.maxCount = Integer.parseInt(this.maxCountField.getText());
	    }
	    catch (NumberFormatException er)
	    {
	        setErrorMessage(Messages.format("util.DefinitionFilterDialog.5", new Object[] {this.maxCountField.getText()}));
	        return;
	    }
	    allInstancePaths = allInstance.getSelection();
	    // Reapplies the enabled state from the checkbox, as its selection listener does.
	    if(allInstancePaths)
	        maxGCPathsField.setEnabled(false);
	    else
	    {
	        maxGCPathsField.setEnabled(true);
	        String value = maxGCPathsField.getText();
	        if ((value == null) || value.length() == 0)
	        {
	            setErrorMessage(Messages.getString("util.DefinitionFilterDialog.9"));
	            return;
	        }
	        try
	        {
	            this.maxGCPaths = Integer.parseInt(this.maxGCPathsField.getText());
	        }
	        catch (NumberFormatException er)
	        {
	            setErrorMessage(Messages.format("util.DefinitionFilterDialog.5", new Object[] {value}));
	            return;
	        }
	        // Saved inside this branch, so with all instance paths on the stored GC paths count is
	        // left unchanged.
	        preferences.setValue("com.adobe.flash.profiler.MaxGCPaths", this.maxGCPaths);
	    }
	    // Preferences are written only after every parse has succeeded; super.okPressed then
	    // closes the dialog with the OK code.
	    preferences.setValue("com.adobe.flash.profiler.InstancePaths", allInstancePaths);
	    preferences.setValue("com.adobe.flash.profiler.Builtins", this.excludeBuiltins);
	    preferences.setValue("com.adobe.flash.profiler.MaxCount", this.maxCount);
	    super.okPressed();
	}
	
	protected IDialogSettings getDialogBoundsSettings() 
	{
		// Returning the plugin's dialog settings lets JFace store and restore the dialog's size
		// and position between openings.
		return ProfilerPlugin.getDefault().getDialogSettings();
	}
	
	/**
	 * Wraps every item in commas, so ["a", "b"] becomes ",a,b," and an empty array becomes ","; an
	 * item holding a comma splits into two when read back by parseString. A null array throws
	 * NullPointerException.
	 */
	public static String createList(String[] items)
	{
	    StringBuffer b = new StringBuffer(","); //$NON-NLS-1$
	    
	    for (int i = 0; i < items.length; i++)
	    {
	        b.append(items[i]);
	        b.append(","); //$NON-NLS-1$
	    }
	    
	    return b.toString();
	}
	
	/**
	 * Splits on commas; StringTokenizer drops empty tokens, so ",a,,b," gives ["a", "b"] and ","
	 * gives an empty array, which reverses createList. A null string throws NullPointerException.
	 */
	public static String[] parseString(String stringList)
	{
	    StringTokenizer st = new StringTokenizer(stringList, ","); //$NON-NLS-1$
	    ArrayList<String> v = new ArrayList<String>(st.countTokens());
	    
	    while (st.hasMoreTokens())
	    {
	        String t = st.nextToken();
	        
	        if ((t != null) && (t.length() > 0))
	            v.add(t);
	    }
	    
	    return v.toArray(new String[v.size()]);
	}

    /**
     * Inner rather than static so it can read the dialog's proposals and call getNewInputString;
     * the two false arguments leave out the up and down buttons.
     */
    class InclusionFilterList extends FilterList
    {
        
        InclusionFilterList(Composite parent)
        {
            super(parent, Messages.getString("util.InclusionFilterList.1"), false, false); //$NON-NLS-1$
        }
		
        /**
         * Opens a modal prompt with content assist and turns the answer into a wildcard filter; a
         * cancelled prompt gives null from getValue, which addPressed ignores.
         */
        protected String getNewInputObject() 
        {   
		    InputDialog d = createInputDialog(getShell(), Messages.getString("util.InclusionFilterList.2"),  //$NON-NLS-1$
		        Messages.getString("util.InclusionFilterList.3"), proposals); //$NON-NLS-1$
		    
		    d.setBlockOnOpen(true);
		    d.open();
		    
		    return getNewInputString(d.getValue());
		}
	}
	
	/**
	 * Same as InclusionFilterList, with the exclusion texts.
	 */
	class ExclusionFilterList extends FilterList
    {
        
        ExclusionFilterList(Composite parent)
        {
            super(parent, Messages.getString("util.ExclusionFilterList.1"), false, false); //$NON-NLS-1$
        }
		
        protected String getNewInputObject() 
        {   
		    InputDialog d = createInputDialog(getShell(), Messages.getString("util.ExclusionFilterList.2"),  //$NON-NLS-1$
		        Messages.getString("util.ExclusionFilterList.3"), proposals); //$NON-NLS-1$
		    
		    d.setBlockOnOpen(true);
		    d.open();
		    
		    return getNewInputString(d.getValue());
		}
	}	

    /**
     * Turns the entered value into a package wildcard filter, or null if nothing was entered.
     */
    private String getNewInputString(String value) {
        if ((value == null) || (value.length() == 0))
		    return null;
		// For example "mx.core" becomes "mx.core.*", while "*" and "mx.*" are returned as typed.
		if (value.equals("*")) //$NON-NLS-1$
    		return value;
    	else if (value.endsWith(".*")) //$NON-NLS-1$
    		return value;
    	else
    		return value + ".*"; //$NON-NLS-1$
    }
	
	/**
	 * Static, so the proposals reach the anonymous dialog through the captured parameter rather
	 * than the field.
	 */
	private static InputDialog createInputDialog(Shell shell, String dialogTitle, String dialogMessage, String[] proposals)
    {
        InputDialog d = new InputDialog(shell, dialogTitle, dialogMessage, "", // $NON-NLS-1$
                new DefinitionValidator()) {
            // After the text field is built, attaches a content proposal adapter that offers
            // candidates from the proposals when one of the provider's activation characters is
            // typed; no key stroke is bound.
            protected Control createDialogArea(Composite parent)
            {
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
	 * Accepts any text, empty included, so the prompt's OK button is never disabled by validation.
	 */
	static class DefinitionValidator implements IInputValidator
	{
        public String isValid(String newText) 
        {
            return null;
        }
	}

}
