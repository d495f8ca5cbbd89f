/*
 * Shows a resizable dialog that names the connecting host and application and lets the user pick
 * which kinds of profiling to run. The public boolean getters expose those choices after the
 * dialog closes. The constructor seeds the instance flags, from plugin preferences the first time
 * and from the static fields afterwards. createDialogArea binds a checkbox to each flag, and every
 * listener flips its flag, keeps the dependent boxes consistent and calls validate. OK and Cancel
 * both copy the flags into the static fields, so the next dialog in the same JVM starts from them.
 * setApplication and setHost must be called before the dialog opens, because the area is built
 * from those fields.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

class AgentDialog extends TitleAreaDialog 
{

	/**
	 * setAgentConfiguration runs here so the flags are ready before createDialogArea reads them
	 * for the initial checkbox states.
	 */
	AgentDialog(Shell parentShell) 
	{
		super(parentShell);	
		setShellStyle(SWT.RESIZE | getShellStyle());
		setAgentConfiguration();
	}
	
	private String app;
	private String host;
	private Button memoryButton;
	private Button performanceButton;
	private Button liveButton;
	private Button stacktraceButton;
	/**
	 * setAgentConfiguration overwrites all four flags during construction, so the initializers on
	 * the two below never survive it.
	 */
	private boolean enableMemoryProfiling;
	private boolean enablePerformanceProfiling;
	private boolean watchLiveMemoryData = true;
	private boolean generateStacktraces = false;
	
	// Keep the user's original choices for the duration of the Eclipse session
	private static Boolean userSettingMemoryProfiling;
	/**
	 * Null memory and performance values mean no dialog has yet been closed with OK or Cancel;
	 * setAgentConfiguration uses that to choose between preferences and these fields.
	 */
	private static Boolean userSettingPerformanceProfiling;
	private static Boolean userSettingForLiveMemoryData = true;
	private static Boolean userSettingForGenerateStacktraces = false;
	
	void setApplication(String app) 
	{
		this.app = app;
	}
	
	void setHost(String host) 
	{
		this.host = host;
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		Composite composite = (Composite) super.createDialogArea(parent);

		displayLine(composite, Messages.getString("AgentDialog.ConnectedFrom"), SWT.NONE, 0); //$NON-NLS-1$
		displayLine(composite, host, 64, 50);
		displayLine(composite, Messages.getString("AgentDialog.Application"), SWT.NONE, 0); //$NON-NLS-1$
		displayLine(composite, app, 64, 50);

		// Blank line
		displayLine(composite, "", SWT.NONE, 0); //$NON-NLS-1$

		memoryButton = ViewFactory.createCheckBox(ViewFactory.createComposite(composite, 5, 15, false, true, null), Messages.getString("ui.AgentDialog.1"), enableMemoryProfiling); //$NON-NLS-1$
		memoryButton.addSelectionListener(new SelectionAdapter() {
			// Flips the flag rather than reading the box, so flag and box must stay in step.
			// Turning memory off also unchecks live data and stack traces. Turning it on checks
			// live data and leaves stack traces as they were.
			public void widgetSelected(SelectionEvent e)
			{
				enableMemoryProfiling = !enableMemoryProfiling;
				liveButton.setSelection(enableMemoryProfiling);
				watchLiveMemoryData = enableMemoryProfiling;
				if (!enableMemoryProfiling)
				{
					stacktraceButton.setSelection(false);
					generateStacktraces = false;
				}
				validate();
			}
		});

		// Show live memory data options
		liveButton = ViewFactory.createCheckBox(ViewFactory.createComposite(composite, 5, 15, false, true, null), Messages.getString("ui.AgentDialog.2"), watchLiveMemoryData, 40); //$NON-NLS-1$
		liveButton.addSelectionListener(new SelectionAdapter() {
			// Checking live data forces memory profiling on, but unchecking it leaves memory
			// alone, so validate is needed only in the first case.
			public void widgetSelected(SelectionEvent e)
			{
				watchLiveMemoryData = !watchLiveMemoryData;
				if (watchLiveMemoryData)
				{
					enableMemoryProfiling = true;
					memoryButton.setSelection(true);
					validate();
				}
			}
		});
		
		// Allow stacktraces options
		stacktraceButton = ViewFactory.createCheckBox(ViewFactory.createComposite(composite, 5, 15, false, true, null), Messages.getString("ui.AgentDialog.3"), generateStacktraces, 40); //$NON-NLS-1$
		stacktraceButton.addSelectionListener(new SelectionAdapter() {
			// Mirrors the live data listener: asking for stack traces implies memory profiling.
			public void widgetSelected(SelectionEvent e)
			{
				generateStacktraces = !generateStacktraces;
				if (generateStacktraces)
				{
					enableMemoryProfiling = true;
					memoryButton.setSelection(true);
					validate();
				}
			}
		});

		performanceButton = ViewFactory.createCheckBox(ViewFactory.createComposite(composite, 5, 15, false, true, null), Messages.getString("ui.AgentDialog.4"), enablePerformanceProfiling); //$NON-NLS-1$
		performanceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				enablePerformanceProfiling = !enablePerformanceProfiling;
				validate();
			}
		});

        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.AgentDialog"); //$NON-NLS-1$
        setHelpAvailable(true);
		
		return composite;
	}
	
	/**
	 * With both kinds off, the error shows and both OK and Cancel are disabled, so the dialog
	 * cannot be closed with either button until one kind is chosen.
	 */
	private void validate()
	{
		if (!enableMemoryProfiling && !enablePerformanceProfiling)
		{
			setErrorMessage(Messages.getString("ui.AgentDialog.5")); //$NON-NLS-1$
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
		}
		else
		{
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
		}
	}
	
	private void displayLine(Composite composite, String text, int style, int indent)
	{
		ViewFactory.createLabel(ViewFactory.createComposite(composite, 5, 5, false, true, null), null, text, style, indent);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("ui.AgentDialog.6"), true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("ui.AgentDialog.7"), false); //$NON-NLS-1$
	}
	
	protected Point getInitialSize() {
		String osName = System.getProperty("os.name"); //$NON-NLS-1$
		// Only an exact "Mac OS X" match gets the larger initial size.
		return osName.equals("Mac OS X") ? new Point(500, 600) : new Point(400, 500); //$NON-NLS-1$
	}

	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText(Messages.getString("ui.AgentDialog.8")); //$NON-NLS-1$
	}

	protected Control createContents(Composite parent) 
	{
		Control contents = super.createContents(parent);
		setTitle(Messages.getString("ui.AgentDialog.9")); //$NON-NLS-1$
		setMessage(Messages.getString("ui.AgentDialog.10")); //$NON-NLS-1$
		return contents;
	}
	
	protected void okPressed() 
	{
		// Saves the choices for the next AgentDialog built in this JVM, taking precedence over
		// preferences.
		userSettingMemoryProfiling = enableMemoryProfiling;
		userSettingPerformanceProfiling = enablePerformanceProfiling;
		userSettingForLiveMemoryData = watchLiveMemoryData;
		userSettingForGenerateStacktraces = generateStacktraces;
		super.okPressed();
	}

	protected void cancelPressed() 
	{
		// Cancel saves the choices the same way as OK, so they carry over even when the dialog is
		// dismissed.
		userSettingMemoryProfiling = enableMemoryProfiling;
		userSettingPerformanceProfiling = enablePerformanceProfiling;
		userSettingForLiveMemoryData = watchLiveMemoryData;
		userSettingForGenerateStacktraces = generateStacktraces;
		super.cancelPressed();
	}
	
	private void setAgentConfiguration()
	{
		// Preferences supply only memory and performance; live data and stack traces start from
		// their static defaults.
		if (userSettingMemoryProfiling == null)
		{
			// Load initial settings from preferences
			Preferences preferences = ProfilerPlugin.getDefault().getPluginPreferences();
			enableMemoryProfiling = preferences.getBoolean("com.adobe.flash.profiler.MemoryProfiling"); //$NON-NLS-1$
			enablePerformanceProfiling = preferences.getBoolean("com.adobe.flash.profiler.PerformanceProfiling"); //$NON-NLS-1$
		}
		else
		{
			// After the initial load, keep settings for user's choices
			enableMemoryProfiling = userSettingMemoryProfiling;
			enablePerformanceProfiling = userSettingPerformanceProfiling;
		}
		
		// Live data and stack traces carry over only while memory profiling is on. For example, a
		// stored live setting of true with memory off yields false.
		watchLiveMemoryData = enableMemoryProfiling && userSettingForLiveMemoryData;
		generateStacktraces = enableMemoryProfiling && userSettingForGenerateStacktraces;
	}
	
	public boolean enableMemoryProfiling()
	{
		return enableMemoryProfiling;
	}
	
	public boolean enablePerformanceProfiling()
	{
		return enablePerformanceProfiling;
	}
	
	public boolean watchLiveMemoryData()
	{
		return watchLiveMemoryData;
	}
	
	public boolean generateStacktraces()
	{
		return generateStacktraces;
	}

	/**
	 * Returning the plugin's dialog settings lets JFace remember the dialog's size and position
	 * between openings.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		return ProfilerPlugin.getDefault().getDialogSettings();
	}
	
}
