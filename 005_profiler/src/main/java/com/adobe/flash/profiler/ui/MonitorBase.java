/*
 * Keeps an SWT tree of hosts, their profiled applications and each application's memory snapshots
 * and performance profiles in step with session lists that subclasses supply, and opens analysis
 * views from that tree. updateView walks the active, closed and deleted session iterators. For
 * each session it finds or creates the host item by its text, then adds, refreshes or removes the
 * application item matched by Info identifier. Each item's data tags its level (the string
 * "hostname", the Info itself, or "memory"/"performance"), and every classification and lookup
 * method relies on those tags. A default selection on one snapshot or profile opens its view, and
 * a selection of two snapshots drives the allocation trace and loitering objects views. As a part
 * listener, it selects the tree item that matches an activated FilteredViewPart; it registers when
 * a memory snapshot is shown and unregisters in dispose.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.internal.Client;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flash.profiler.util.ImageStore;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Subclasses decide which sessions count as active, closed or deleted, and supply the listener
 * that handles ordinary (non-default) tree selection.
 */
abstract class MonitorBase extends ViewPartBase implements IPartListener2 {

	/**
	 * Created in createPartControl, and every method below dereferences it, so none of them may
	 * run before the part control exists.
	 */
	protected Tree tree;

	public MonitorBase()
	{
	}

	/**
	 * Actions are initialized before any widget exists, and the tree is filled by updateView
	 * before loadPreferences runs, so preferences apply to a populated view.
	 */
	public void createPartControl( Composite parent ) {

		Color bgColor = ProfilerPlugin.getDefault().getWhite();


		ViewFactory.initializeActions(this);

		Composite top = ViewFactory.createComposite(parent, 0, null);

		tree = ViewFactory.createTree(top, getSelectionListener(), bgColor, null,SWT.MULTI);

		updateView();
		loadPreferences();
	}

	/**
	 * Synchronized so that overlapping refreshes do not interleave tree edits. A null iterator is
	 * treated as an empty one. Active applications are expanded, but closed ones are refreshed
	 * without expanding, so a user's collapse of a finished session is kept.
	 */
	synchronized void updateView() {

		Client client = ProfilerPlugin.getDefault().client;

		Iterator<Info> activeSessions = getActiveSessions();
		while(activeSessions != null && activeSessions.hasNext() ) {
			Info info = activeSessions.next();

			TreeItem host = addHost(info.getHostName());

			// addApplication returns false only when an item with this identifier already sits
			// under the host, so an existing application is refreshed instead of duplicated.
			if( !addApplication(host, info, client) ) {
				updateApplication(host, info, client,true);
			}
		}
		Iterator<Info> closedSessions = getClosedSessions();
		while(closedSessions != null && closedSessions.hasNext() ) {
			Info info = closedSessions.next();
			TreeItem host = addHost(info.getHostName());
			updateApplication(host, info, client,false);
		}
		Iterator<Info> deletedSessions = getDeletedSessions();
		while(deletedSessions != null && deletedSessions.hasNext() ) {
			Info info = deletedSessions.next();
			TreeItem host = addHost(info.getHostName());
			deleteApplication(host, info, client);
		}

		// remove hosts left without applications
		Iterator<Info> remainingDeletedSessions = getDeletedSessions();
		while(remainingDeletedSessions != null && remainingDeletedSessions.hasNext() ) {
			Info info = remainingDeletedSessions.next();
			TreeItem host = addHost(info.getHostName());
			if( host.getItemCount() == 0 )
				host.dispose();
		}

	}

	protected abstract Iterator<Info> getActiveSessions();
	protected abstract Iterator<Info> getClosedSessions();
	protected abstract Iterator<Info> getDeletedSessions();

	/**
	 * Matches hosts by exact text and returns the first match. A new host is tagged with the
	 * string "hostname", so isApplication, isMemorySnapshot and getSessionInfo all treat it as
	 * neither an application nor a snapshot.
	 */
	protected TreeItem addHost(String hostName) {

		// search tree for the host
		TreeItem[] hosts = tree.getItems();
		for(TreeItem host : hosts) {
			if( host.getText().equals(hostName) )
				return host;
		}

		TreeItem host = new TreeItem(tree, SWT.NONE);
		host.setText(hostName);
		host.setImage(ProfilerPlugin.getDefault().getImageStore().load("/process_obj.gif"));
		host.setData("hostname");

		return host;
	}

	/**
	 * Returns true only when a new application item was created, and fills its snapshot children
	 * straight away.
	 */
	protected boolean  addApplication(TreeItem host, Info info, Client client ) {

		TreeItem app = null;

		// search for application
		int count = host.getItemCount();
		for(int i = 0; i < count; i++ ) {
			app = host.getItem(i);
			// Every child of a host is created through setApplication, so its data is always an
			// Info and this cast holds.
			Info appInfo = (Info) app.getData();
			if( appInfo.getIdentifier() == info.getIdentifier()) {
				return false;
			}
		}

		// add application
		app = new TreeItem(host, SWT.NONE);

		ImageStore images = ProfilerPlugin.getDefault().getImageStore();
		setApplication(app, info, client, images);
		addSnapshots(app, info, images);

		app.setExpanded(true);
		host.setExpanded(true);

		return true;
	}

	/**
	 * Does nothing when no child of the host has a matching identifier. Otherwise it relabels the
	 * item and rebuilds its children from scratch.
	 */
	protected void updateApplication( TreeItem host, Info info, Client client, boolean toExpandApp ) {
		TreeItem app = null;

		// search for application
		int count = host.getItemCount();
		for(int i = 0; i < count; i++ ) {
			TreeItem candidate = host.getItem(i);
			Info appInfo = (Info) candidate.getData();
			if( appInfo.getIdentifier() == info.getIdentifier()) {
				app = candidate;
				break;
			}
		}

		if( app == null )
			return;

		ImageStore images = ProfilerPlugin.getDefault().getImageStore();
		setApplication(app, info, client, images);
		// Clearing first means snapshots that were removed from the Info vanish, and those that
		// remain are not added a second time.
		app.removeAll();
		addSnapshots(app, info, images);
		if(toExpandApp)
		app.setExpanded(true);
		host.setExpanded(true);
	}
	/**
	 * The host is expanded even when no matching application was found.
	 */
	protected void deleteApplication( TreeItem host, Info info, Client client ) {
		TreeItem app = null;

		// search for application
		int count = host.getItemCount();
		for(int i = 0; i < count; i++ ) {
			TreeItem candidate = host.getItem(i);
			Info appInfo = (Info) candidate.getData();
			if( appInfo.getIdentifier() == info.getIdentifier()) {
				app = candidate;
				break;
			}
		}

		if( app != null )
			app.dispose();
		host.setExpanded(true);
	}

	 /**
	  * Chooses the label prefix and icon from session state. A control that is running gives
	  * Running. A control that is neither running nor terminated gives Suspended, and a terminated
	  * control or no session at all gives Terminated. A session without a control gives Opened.
	  */
	 private void setApplication(TreeItem app, Info info, Client client,
			ImageStore images) {
		SessionBase session =  client.getSession(info);
		Control control = ( session != null ) ?  session.getSessionControl() : null;

		if( control != null && control.isRunning()){
			app.setText(Messages.getString("MonitorBase.Running") + info.getApplication());
			app.setImage(images.load("/agent_run_obj.gif"));
		}
		else if(control != null && !control.isTerminated()){
			app.setText(Messages.getString("MonitorBase.Suspended") + info.getApplication());
			app.setImage(images.load("/agent_pause_obj.gif"));
		}
		else if (control != null) {
			app.setText(Messages.getString("MonitorBase.Terminated") + info.getApplication());
			app.setImage(images.load("/agent_stop_obj.gif"));
		}
		else if (session == null) {
			app.setText(Messages.getString("MonitorBase.Terminated") + info.getApplication());
			app.setImage(images.load("/agent_stop_obj.gif"));
		}
		else {//control is null
			app.setText(Messages.getString("MonitorBase.Opened") + info.getApplication());
			app.setImage(images.load("/agent_run_obj.gif"));
		}

		// Storing the Info last is what marks this item as an application for isApplication and
		// getSessionInfo.
		app.setData(info);
	}

	 /**
	  * Memory snapshots are listed before performance profiles, each tagged so the selection
	  * handlers can tell them apart. Item text is the key later passed back to Info lookups.
	  */
	 private void addSnapshots(TreeItem app, Info info, ImageStore images) {

		TreeItem t = null;

		Iterator<String> i = info.getMemorySnapshots();
		while(i.hasNext()) {
			t = new TreeItem(app, SWT.NONE);
			t.setText(i.next());
			t.setImage(images.load("/memleakantype_obj.gif"));
			t.setData("memory");
		}

		Iterator<String> profiles = info.getPerformanceProfiles();
		while( profiles.hasNext() ) {
			String name = profiles.next();

			t = new TreeItem(app, SWT.NONE);
			t.setText(name);
			t.setImage(images.load("/exec_statistic_view.gif"));
			t.setData("performance");
		}
	}

	protected abstract SelectionListener getSelectionListener();

	/**
	 * Reacts only when exactly one item is selected, and ignores host and application items. The
	 * parent application's Info and the item's text identify what to open.
	 */
	abstract class TreeSelectionListenerBase implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
			int count = tree.getSelectionCount();
			if( count == 1 ) {
				TreeItem[] selectedItems = tree.getSelection();

				TreeItem item = ( selectedItems.length > 0 ) ? selectedItems[0] : null;
				if( item == null )
					return;

				if (isMemorySnapshot(item))
					showMemorySnapshot((Info) item.getParentItem().getData(), item.getText());
				else if (isPerformanceProfile(item))
					showPerformanceProfile((Info) item.getParentItem().getData(), item.getText());
				}
		}
	}

	/*
	 * Returns true if the tree item is a session
	*/
	protected boolean isApplication( TreeItem item ) {
		// Only application items carry an Info as data, because hosts and snapshots carry tag
		// strings.
		return (item.getData() instanceof Info);
	}


	/*
	 * Returns true if the tree item is a memory snapshot
	 */

	protected boolean isMemorySnapshot( TreeItem item ) {
		return "memory".equals(item.getData());
	}

	/*
	 * Returns true if the tree item is a performance profile
	 */
	protected boolean isPerformanceProfile( TreeItem item ) {
		return "performance".equals(item.getData());
	}

	/*
	 * Returns true if the array is a valid memory snapshot selection
	 */

	protected boolean areMemorySnapshots( TreeItem[] items ) {
		// Requires exactly two items, both memory snapshots, under the same application item.
		return ( items != null && items.length == 2 &&
				isMemorySnapshot(items[0]) &&
				isMemorySnapshot(items[1]) &&
				items[0].getParentItem() == items[1].getParentItem() );
	}


	/*
	 *  Returns the Info object for the selected item.
	 */
	protected Info getSessionInfo() {
		// Uses only the first selected item, so a multi-selection resolves to that item's
		// application.
		if( tree.getSelectionCount() == 0 )
			return null;

		TreeItem item = tree.getSelection()[0];
		return getSessionInfo( item );
	}

	/*
	 *  Returns the Info object for the specified tree item.
	 */
	protected Info getSessionInfo( TreeItem item ) {

		// A snapshot or profile resolves to its parent application's Info. A host item falls
		// through and yields null.
		if( item.getData() instanceof Info ) {
			Info info =  (Info) item.getData();
			return info;
		}
		else if ( isMemorySnapshot(item) || isPerformanceProfile(item) ) {
			TreeItem parent = item.getParentItem();
			Info info = (Info) parent.getData();
			return info;
		}

		return null;
	}

	public Session getSelectedSession()
	{
		// Public access to the session of the first selected item, or null when nothing resolves
		// to an application.
		return getSession();
	}

	/**
	 *
	 * Reurns the session object for the selected tree item.
	 */
	protected SessionBase getSession() {
		Info info = getSessionInfo();
		return ( info == null ) ? null : ProfilerPlugin.getDefault().getSession(info);
	}

	/**
	 *
	 * Reurns the session object for the specified tree item.
	 */
	protected SessionBase getSession( TreeItem item ) {
		Info info = getSessionInfo( item );
		return ( info == null ) ? null : ProfilerPlugin.getDefault().getSession(info);
	}

	protected Control getSessionControl() {
		SessionBase session = getSession();
		return (session != null ) ? session.getSessionControl() : null;
	}

	protected Control getSessionControl(TreeItem item) {
		SessionBase session = getSession( item );
		return (session != null ) ? session.getSessionControl() : null;
	}

	/**
	 * Needs exactly two selected memory snapshots, otherwise an error dialog is shown. The session
	 * and Info come from the first selected item.
	 */
	void doAllocationTrace(IAction action) {

		TreeItem[] selection = tree.getSelection();
		if( selection.length == 2 && isMemorySnapshot(selection[0]) && isMemorySnapshot(selection[1]) ) {

			Control control = getSessionControl();
			// A missing control counts as trace enabled, so only a control that reports tracing as
			// off blocks the view.
			boolean traceEnabled = (control != null) ? control.isObjectAllocationTraceEnabled() : true;
			if( traceEnabled == false ) {
				MessageDialog.openError(getSite().getShell(), Messages.getString("ui.MonitorBase.3"), Messages.getString("ui.MonitorBase.4"));
				return;
			}

      		SessionBase session = getSession();
  			Info info = getSessionInfo();

  			// Snapshot timestamps are looked up by item text and swapped so the earlier comes
  			// first. For example, with 2000 and 1000 they become 1000 and 2000, and the label
  			// shows the earlier date first.
  			long ts1 = info.getMemorySnapshot( selection[0].getText() );
  			long ts2 = info.getMemorySnapshot( selection[1].getText() );

  			//sort timestamps
  			if(ts1 > ts2)
  			{
  				long toSwap = ts2;
  				ts2 = ts1;
  				ts1 = toSwap;
  			}

  			DateFormat formatter = DateFormat.getDateTimeInstance();
			String localizedDate1 = formatter.format(new Date(ts1));
			String localizedDate2 = formatter.format(new Date(ts2));

			String labelText = info.getApplication() + " (" + localizedDate1 + " - " + localizedDate2 + ")";

			// showView may return null, and then no controller is created. The controller is
			// constructed without keeping a reference here.
			AllocationTrace view = (AllocationTrace) ViewFactory.showView(this,
					"com.adobe.flash.profiler.ui.AllocationTrace", info, labelText );

			if(view != null) {

				view.setSessionInfo( info );
				view.applyTablePreferences();
				new AllocationTrace.Controller( Messages.getString("ui.MonitorBase.5"), view,  session, ts1, ts2, labelText );
			}
		}
		else {
			MessageDialog.openError(getSite().getShell(), Messages.getString("ui.MonitorBase.1"), Messages.getString("ui.MonitorBase.2"));
		}
	}

	/**
	 * Follows the same selection rule, timestamp ordering and labeling as doAllocationTrace, but
	 * skips the allocation trace check.
	 */
	void doLoiteringObjects(IAction action) {

		TreeItem[] selection = tree.getSelection();
		if( selection.length == 2 && isMemorySnapshot(selection[0]) && isMemorySnapshot(selection[1]) ) {

      		SessionBase session = getSession();
  			Info info = getSessionInfo();

  			long ts1 = info.getMemorySnapshot( selection[0].getText() );
  			long ts2 = info.getMemorySnapshot( selection[1].getText() );
  			//sort timestamps
  			if(ts1 > ts2)
  			{
  				long toSwap = ts1;
  				ts1 = ts2;
  				ts2 = toSwap;
  			}

  			DateFormat formatter = DateFormat.getDateTimeInstance();
			String localizedDate1 = formatter.format(new Date(ts1));
			String localizedDate2 = formatter.format(new Date(ts2));

			String labelText = info.getApplication() + " (" + localizedDate1 + " - " + localizedDate2 + ")";

			LoiteringObjects view = (LoiteringObjects) ViewFactory.showView(this,
					"com.adobe.flash.profiler.ui.LoiteringObjects", info, labelText );

			if(view != null) {

				view.setSessionInfo( info );
				view.applyTablePreferences();
				new LoiteringObjects.Controller( Messages.getString("ui.MonitorBase.8"), view, session, ts1, ts2, labelText );
			}
		}
		else {
			MessageDialog.openError(getSite().getShell(), Messages.getString("ui.MonitorBase.6"), Messages.getString("ui.MonitorBase.7"));
		}
	}

	/**
	 * Opens or reuses the snapshot view keyed by the snapshot name, and registers this view as a
	 * part listener on every call, even if no view is returned.
	 */
	private void showMemorySnapshot( Info info, String key )  {

		MemorySnapshot view = (MemorySnapshot) ViewFactory.showView(this, "com.adobe.flash.profiler.ui.MemorySnapshot", info, key );

		getSite().getPage().addPartListener(this);

		if( view != null ) {

			view.setSessionInfo(info);
			view.applyTablePreferences();

			// The snapshot name maps to a single timestamp, which becomes the label's date.
			long ts = info.getMemorySnapshot(key);

			DateFormat formatter = DateFormat.getDateTimeInstance();
			String localizedDate = formatter.format(new Date(ts));

			String labelText = info.getApplication() + " (" + localizedDate + ")";

			new MemorySnapshot.Controller( Messages.getString("ui.MonitorBase.9"), view, getSelectedSession(), ts, labelText );


		}
	}

	/**
	 * The profile key maps to a timestamp pair; element 0 is used as the start and element 1 as
	 * the end, both for the label and for the controller range.
	 */
	private void showPerformanceProfile(Info info, String key) {

		PerformanceProfile view = (PerformanceProfile) ViewFactory.showView(this,
    		"com.adobe.flash.profiler.ui.PerformanceProfile", info, key);

		if( view != null ) {

			view.setSessionInfo(info);
			view.applyTablePreferences();

			long timestamps[] = info.getPerformanceProfile(key);

			DateFormat formatter = DateFormat.getDateTimeInstance();
			String startDate = formatter.format(new Date(timestamps[0]));
			String endDate = formatter.format(new Date(timestamps[1]));

			String labelText = info.getApplication() + " (" + startDate + " - " + endDate +
			")";

				new PerformanceProfile.Controller(Messages.getString("ui.MonitorBase.10"),view,getSelectedSession(),timestamps[0],timestamps[1],labelText);
		}
	}


	/**
	 * The view reference's secondary id serves as the text to match among tree items. Only
	 * FilteredViewPart instances carry the Info used to find the application.
	 */
	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart viewPart = partRef.getPart(false);
		String treeItemText = null;

		if(partRef instanceof IViewReference)
		{
			treeItemText = ((IViewReference)partRef).getSecondaryId();
		}
		if(viewPart instanceof FilteredViewPart )
		{
			TreeItem[] items = tree.getItems();
			Info partInfo = (((FilteredViewPart)viewPart).info);
			this.findAndSelect(items,partInfo,treeItemText);
		}
	}
	/**
	 * Depth-first search over the tree. When an item's data equals the part's Info, it selects the
	 * child whose text, after each ':' is replaced with a space, equals the given text; for
	 * example "a:b" matches "a b". If no child matches, the application item itself is selected.
	 */
	private void findAndSelect(TreeItem[] items,Info partInfo,String text )
	{
		for(TreeItem item : items)
		{
			if(item.getData().equals(partInfo))
			{
				TreeItem[] children = item.getItems();
				if(children != null)
				{
					boolean itemSelected = false;
					for(TreeItem subItem : children)
					{
						if(subItem.getText().replace(':', ' ').equals(text)) //Profiler view, snapshot names have extra ':' char
						{ //only need 1 selected
							tree.deselectAll();
							tree.select(subItem);
							itemSelected = true;
							break;
						}
					}
					if(!itemSelected)
					{
						tree.deselectAll();
						tree.select(item);
						tree.redraw();
					}
				}
				// Ends the scan only at the current level, so a match inside one host does not
				// stop the outer loop from visiting later hosts.
				break;
			}
			TreeItem[] children = item.getItems();
			if(children != null)
			this.findAndSelect(children, partInfo,text);
		}
	}
	//unused
	public void partBroughtToTop(IWorkbenchPartReference partRef) { }
	public void partClosed(IWorkbenchPartReference partRef) { }
	public void partDeactivated(IWorkbenchPartReference partRef) { }
	public void partHidden(IWorkbenchPartReference partRef) { }
	public void partInputChanged(IWorkbenchPartReference partRef) { }
	public void partOpened(IWorkbenchPartReference partRef) { }
	public void partVisible(IWorkbenchPartReference partRef) { }

	/**
	 * The listener is removed from the page before the superclass disposes the part, so the page
	 * no longer calls back into this disposed view.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(this);
		super.dispose();
	}
}
