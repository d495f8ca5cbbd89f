/*
 * Shows a modal dialog where the user either picks an application to launch from an editable list
 * of URLs and local files, or chooses to only accept a connection with a timeout in milliseconds.
 * The caller passes URLs in through setURLs before open(), then reads getURL, getTimeout,
 * acceptConnectionOnly and getURLs. The list shows display names, and name2URL maps each name back
 * to the URL or path it came from. The three enableControls overloads share the selected, timeout
 * and connectOnly fields and recompute from them whether OK is enabled.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.util.ApplicationInputDialog;
import com.adobe.flash.profiler.util.FilterList;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Collect information about the SWF file to launch and the timeout for the
 * SWF file to connect with.
 */
class LaunchDialog extends TitleAreaDialog {

    /**
     * Display names given to the list when it is built; set by setURLs and copied back from the
     * list when the dialog closes.
     */
    private String[] applications;
    private FilterList applicationList;
    /**
     * A LinkedHashMap, so getURLs returns URLs in the order their entries were added.
     */
    private Map<String, String> name2URL;
    private Text timeoutField;
    private Button connectOnlyButton;
    private Button launchRadioButton;
    
    /**
     * Display name of the chosen application, or null; getURL uses it as the key into name2URL.
     */
    private String selected;
    /**
     * Milliseconds; -1 stands for an empty or non-numeric timeout field.
     */
    private int timeout;
    private boolean connectOnly;
    
    /**
     * A list whose Add prompts for a location with a browse button and whose Remove also drops the
     * entry from name2URL, keeping the map and the list in step.
     */
    class ApplicationList extends FilterList {
        
        ApplicationList(Composite parent) {
            super(parent, null, false, false);
        }
        
        /**
         * Blocks until the input dialog closes. A non-empty value is stored under its display name
         * and that name is returned for the list; a null or empty value gives null.
         */
        protected String getNewInputObject() {
        	BrowseApplicationInputDialog d = new BrowseApplicationInputDialog(getShell(), 
        			Messages.getString("ui.LaunchDialog.9"), 
        			Messages.getString("ui.LaunchDialog.10"), "");  //$NON-NLS-1$//$NON-NLS-2$
			d.setBlockOnOpen(true);
			d.open();
			String value = d.getValue();
			if (value != null && value.length() != 0) {
			    // For example, /work/main.swf becomes "main.swf - /work/main.swf", while an http
			    // or https address is used unchanged.
			    String name = toPrettyName(value);
			    name2URL.put(name, value);
			    return name;
			} else {
			    return null;
			}
        }
        
        /**
         * The selected name is removed from the map before the superclass takes it out of the
         * list, and enableControls(null) clears the selection so OK is disabled.
         */
        protected void removePressed() {
            String item = getSelectedItem();
            name2URL.remove(item);
            enableControls(null);            
            super.removePressed();
        }
        
        /**
         * Wraps the inherited input area in a new composite so that an extra browse button can sit
         * beside the text field.
         */
        private class BrowseApplicationInputDialog extends ApplicationInputDialog {

        	private Button browseLocationButton;
        	/**
        	 * Raised while this code moves the button itself, so the controlMoved event that the
        	 * move causes returns at once.
        	 */
        	private boolean ignoreMove;

        	public BrowseApplicationInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue) {
        		super(parentShell, dialogTitle, dialogMessage, initialValue);
        	}

        	protected Control createDialogArea(Composite parent) {
        		//create a composite with standard margins and spacing
        		Composite newParent = new Composite(parent, SWT.NONE);
        		newParent.setLayout(new GridLayout());

        		Control c = super.createDialogArea(newParent);
        		if (c instanceof Composite) {
        			Composite inputDialogComposite = (Composite) c;
        			if (inputDialogComposite.getLayout() instanceof GridLayout) {
        				// The inner GridLayout, including its column count and spacing, is copied
        				// to the new parent so the added button follows the same grid.
        				GridLayoutFactory glFactory = GridLayoutFactory.createFrom((GridLayout) inputDialogComposite.getLayout());
        				newParent.setLayout(glFactory.create());

        				// drop the inner margins, the new parent already provides them
        				GridLayout gridLayout = (GridLayout) inputDialogComposite.getLayout();
        				gridLayout.marginHeight = 0;
        				gridLayout.marginWidth = 0;
        			}
        		}


        		// button id 11 identifies the browse button
        		browseLocationButton = createButton(newParent, 11, Messages.getString("util.BrowseApplicationInputDialog.1"), false); //$NON-NLS-1$
        		// Whenever the button is moved during layout, it is shifted so that it is centred
        		// vertically on the text field.
        		browseLocationButton.addControlListener(new ControlListener() {

        			public void controlMoved(ControlEvent e) {
        				// avoid infinite loop
        				if (ignoreMove) {
        					return;
        				}
        				Text text = getText();
        				if (text.isDisposed() || browseLocationButton.isDisposed()) {
        					return;
        				}
        				// channel the moves of the TextField to the buddy control, the browse button
        				Rectangle textBounds = text.getBounds();
        				Rectangle browseBounds = browseLocationButton.getBounds();
        				// The text location is converted from its parent's coordinates to display
        				// coordinates and then into the button parent's coordinates, so both
        				// controls are compared in one system.
        				Point point = text.getParent().toDisplay(text.getLocation());
        				point = browseLocationButton.getParent().toControl(point);
        				// Example: button 30 high, text 20 high, text top at 40 gives newY = 40 -
        				// 5 = 35; if the button is shorter, the max clamps the offset to 0 and the
        				// tops line up.
        				int newY = point.y - Math.max(0, (browseBounds.height - textBounds.height) / 2);
        				if (newY != browseBounds.y) {
        					browseBounds.y = newY;
        					ignoreMove = true;
        					browseLocationButton.setBounds(browseBounds);
        					ignoreMove = false;
        				}
        			}

        			public void controlResized(ControlEvent e) {
        				// nothing
        			}

        		});

        		return newParent;
        	}
        	
        	/**
        	 * Only the browse button's id is handled here; OK and Cancel fall through to the
        	 * superclass.
        	 */
        	protected void buttonPressed(int buttonId) {
        		if (11 == buttonId) {
        			browseForLocation();
        		} else {
        			super.buttonPressed(buttonId);
        		}
        	}

        	protected void browseForLocation() {

        		FileDialog dialog = new FileDialog(getShell());

        		// open returns the chosen path, or null when cancelled; only a chosen path
        		// replaces the field's text, and only while the field exists.
        		String newLocation = dialog.open();
        		if (newLocation != null) {
        			Text text = getText();
        			if (text != null && !text.isDisposed()) {
        				text.setText(newLocation);
        			}
        		}
        	}
        }
    }
    
    LaunchDialog(Shell parentShell) {
        super(parentShell);
        // Adding SWT.RESIZE to the inherited style lets the user resize the dialog.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Builds, top to bottom, the launch radio, the application list, the connect-only radio and
     * the timeout field. The dialog starts in launch mode with the timeout field disabled and OK
     * disabled until an item is selected.
     */
    protected Control createDialogArea(Composite parent) {
        
        // Create the main composite.
        Composite composite = (Composite) super.createDialogArea(parent);

        // Create the radio button for launching a new application
        connectOnly = false;
        launchRadioButton 
            = new Button(ViewFactory.createComposite
                (composite, 5, 5, false, true, null), SWT.RADIO);
        launchRadioButton.setText(Messages.getString("ui.LaunchDialog.1")); //$NON-NLS-1$
        launchRadioButton.setSelection(!connectOnly);
        // Launch mode re-enables the list and disables the timeout field; OK is then enabled only
        // if an application is selected and the timeout is positive.
        launchRadioButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                connectOnly = false;
                connectOnlyButton.setSelection(false);                
                applicationList.setEnabled(true);
                timeoutField.setEnabled(false);
                enableControls(connectOnly);
            }
        });
        
        // Create the list of the URLs of interest.
        applicationList = new ApplicationList(
            ViewFactory.createComposite(composite, 5, 5, true, true, 15, null));
        // applications must already be set by setURLs, because it is handed to the list here.
        applicationList.setItems(applications);
        applicationList.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A null event or an empty selection clears the chosen application, which disables
                // OK.
                List list = (e == null) ? null : (List) e.getSource();
                enableControls(list == null || list.getSelectionCount() == 0
                    ? null : list.getSelection()[0]);
            }
            public void widgetDefaultSelected(SelectionEvent e) {
                List list = (e == null) ? null : (List) e.getSource();
                enableControls(list == null || list.getSelectionCount() == 0
                    ? null : list.getSelection()[0]);
                // A double-click presses OK only when the selection just made left OK enabled.
                if (getButton(IDialogConstants.OK_ID).getEnabled()) {
                    buttonPressed(IDialogConstants.OK_ID);
                }
            }
        });

        // Create the radio button for "connect only".
        connectOnly = false;
        connectOnlyButton
            = new Button(ViewFactory.createComposite
                    (composite, 5, 5, false, true, null), SWT.RADIO);
        connectOnlyButton.setText(Messages.getString("ui.LaunchDialog.2")); //$NON-NLS-1$
        connectOnlyButton.setSelection(connectOnly);
        // Connect-only mode disables the list and enables the timeout field; OK then depends only
        // on the timeout being positive.
        connectOnlyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                connectOnly = true;
                launchRadioButton.setSelection(false);                
                applicationList.setEnabled(false);
                timeoutField.setEnabled(true);
                enableControls(connectOnly);
            }
        });

        // Now, get the timeout value.
        timeout = 15*1000;  // Default connection timeout is 15 seconds.
        // The field starts with text matching the 15000 ms default stored in timeout just above.
        timeoutField = ViewFactory.createLabelText(
            ViewFactory.createComposite(composite, 5, 5, false, true, 15, null), 
                Messages.getString("ui.LaunchDialog.3"), "15000"); //$NON-NLS-1$ //$NON-NLS-2$
        timeoutField.setEnabled(false);
        // Each edit reparses the field: "30000" enables OK if the other conditions hold, while ""
        // or "abc" gives -1 and "0" gives 0, and both show the error and disable OK.
        timeoutField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                try {
                    String value = timeoutField.getText();
                    enableControls(value == null || value.length() == 0
                        ? -1 : Integer.parseInt(value));
                } catch (NumberFormatException e1) {
                    enableControls(-1);
                }
            }
        });
 
        setHelpAvailable(false);
        return composite;
    }
    
    /**
     * Records the chosen application. With no selection or a non-positive timeout OK is disabled;
     * otherwise the error is cleared, OK is enabled and the radios are forced back to launch mode.
     */
    private void enableControls(String app) {
        selected = app;
        if (selected == null || timeout <= 0) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
            setErrorMessage(null);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
            
            // Turn off the "connect only" radio button.
            connectOnly = false;
            connectOnlyButton.setSelection(false);
            launchRadioButton.setSelection(true);
        }
    }
    
    /**
     * The error message appears for any non-positive value; OK needs a positive timeout plus
     * either a selected application or connect-only mode.
     */
    private void enableControls(int t) {
        timeout = t;
        setErrorMessage(t <= 0 ? Messages.getString("ui.LaunchDialog.4") : null); //$NON-NLS-1$
        getButton(IDialogConstants.OK_ID).setEnabled
            ((t > 0 && selected != null) || (t > 0 && connectOnly));
    }

    /**
     * Same OK rule as the timeout overload, evaluated for the newly chosen mode.
     */
    private void enableControls(boolean c) {
        connectOnly = c;
        getButton(IDialogConstants.OK_ID).setEnabled
            ((c && timeout > 0) || (selected != null && timeout > 0));
    }
    
    /**
     * Initialize the list of loaded application URLs that the user can select
     * to profile.  Called between the constructor and the open() command.
     * 
     * @param urls The list of URLs as <code>String</code> instances.
     */
    void setURLs(String[] urls) {
        // A null array gives an empty list. If two URLs produce the same display name, the later
        // one replaces the earlier in the map, but both names stay in the array.
        applications = new String[urls == null ? 0 : urls.length];
        this.name2URL = new LinkedHashMap<String, String>();
        if (urls != null) {
            int size = urls.length;
            String prettyName;
            for (int i=0; i < size; i++) {
                prettyName = toPrettyName(urls[i]);
                name2URL.put(prettyName, urls[i]);
                applications[i] = prettyName;
            }
        }
    }

    /**
     * Returns the current list of URLs for the monitoring session.
     * 
     * @return The list of URLs as <code>String</code> instances.
     */
    String[] getURLs() {
        // Walks the map in insertion order, so the result reflects entries added and removed while
        // the dialog was open.
        int j = 0;
        String[] apps = new String[name2URL.size()];
        Iterator<String> i = name2URL.keySet().iterator();
        String prettyName;
        String value;
        while (i.hasNext()) {
            prettyName = i.next();
            value = name2URL.get(prettyName);
            apps[j] = value;
            j++;
        }
        return apps;
    }
    
    protected Point getInitialSize() {
        // Mac OS X gets a 500x400 initial size; every other system gets 400x400.
        return System.getProperty("os.name").equals("Mac OS X") 
        	   ? new Point(500, 400) : new Point(400, 400);
    }
    
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("ui.LaunchDialog.5")); //$NON-NLS-1$
    }
    
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        setTitle(Messages.getString("ui.LaunchDialog.6")); //$NON-NLS-1$
        setMessage(Messages.getString("ui.LaunchDialog.7")); //$NON-NLS-1$
        return contents;
    }
    
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Messages.getString("ui.LaunchDialog.8"), true); //$NON-NLS-1$
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // OK starts disabled because nothing is selected yet; the enableControls overloads turn it
        // on later.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    /**
     * Keeps any list edits in applications and clears the selection, so getURL no longer returns a
     * chosen application after a cancel.
     */
    protected void cancelPressed() {
        updatePrettyNames();
        selected = null;
        super.cancelPressed();
    }
    
    /**
     * The selection is read from the list itself rather than the cached field, and a -1 timeout
     * falls back to the 15000 ms default.
     */
    protected void okPressed() {
        updatePrettyNames();
        selected = applicationList.getSelectedItem();
        if (timeout == -1) timeout = 15000;
        super.okPressed();
    }

    private void updatePrettyNames() {
        applications = applicationList.getItems();
    }
    
    /**
     * Returns the url of the application to profile.
     */
    public String getURL() {
        // Maps the chosen display name back to the URL or file path it was built from.
        return name2URL.get(selected);
    }
    
    /**
     * Returns the timeout in milliseconds to wait for the application to connect.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Indicates whether the connection attempt should fail if the SWF file has
     * not already been launched.
     * 
     * @return <code>true</code> if the connection attempt should only accept
     * <i>active</i> debug connections.  
     */
    public boolean acceptConnectionOnly() {
        return connectOnly;
    }
    
    /**
     * The dialog's size and position are stored in the plugin's dialog settings.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        return ProfilerPlugin.getDefault().getDialogSettings();
    }
    
    /**
     * Each item is followed by a comma, after a leading comma: {"a","b"} gives ",a,b," and an
     * empty array gives ",".
     */
    static String createList(String[] items) {
        StringBuffer b = new StringBuffer(","); //$NON-NLS-1$
        for (int i=0; i < items.length; i++) {
            b.append(items[i]);
            b.append(","); //$NON-NLS-1$
        }
        return b.toString();
    }
    
    static String[] parseString(String stringList) {
        StringTokenizer st = new StringTokenizer(stringList, ","); //$NON-NLS-1$
        ArrayList<String> v = new ArrayList<String>(st.countTokens());
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t != null && t.length() > 0 && 
                (t.startsWith("http://") || t.startsWith("https://") || //$NON-NLS-1$ //$NON-NLS-2$
                 new File(t).exists())) {
                v.add(t);
            }
        }
        return v.toArray(new String[v.size()]);
    }
    
    /**
     * Local paths get the file name in front so list entries are easy to scan; the full value is
     * still kept after the dash, so names from different paths stay distinct.
     */
    private String toPrettyName(String value) {
        String prettyName;
        if (value == null) {
            prettyName = null;
        } else if (value.startsWith("http://") || //$NON-NLS-1$ 
                   value.startsWith("https://")) { //$NON-NLS-1$
            prettyName = value;
        } else {
            File f = new File(value);
            prettyName = new StringBuilder()
                .append(f.getName()).append(" - ").append(value).toString(); //$NON-NLS-1$
        }
        
        return prettyName;
    }
}
