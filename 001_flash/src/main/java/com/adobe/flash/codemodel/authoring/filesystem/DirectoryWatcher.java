/*
 * Polls a set of directories, with one DirectorySnapshot each, and turns their differences into
 * add, change and delete notifications. doInterval rescans every snapshot. While it runs,
 * addDirectory and removeDirectory only queue their requests, and refresh applies them once the
 * scan is over, so the snapshot map never changes during iteration. Snapshots are
 * reference-counted, so a directory added twice stays watched until it is removed twice.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DirectoryWatcher extends AbstractResourceWatcher {
	/**
	 * Keyed by the exact directory string, so two spellings of one path get separate snapshots.
	 */
	private Map<String, DirectorySnapshot> fMonitorList = new HashMap<String, DirectorySnapshot>();
	/**
	 * Requests made during a scan, replayed in order by refresh.
	 */
	private Vector<String> fAddMonitorList = new Vector<String>();
	private Vector<String> fRemoveMonitorList = new Vector<String>();
    private static final int WATCH_INTERVAL = 10;
    
    private boolean pendingAdds = false;
    private boolean pendingRemoves = false;
    /**
     * True while doInterval walks fMonitorList; it switches addDirectory and removeDirectory to
     * queueing.
     */
    private boolean isActive = false;
    /**
     * Set during refresh so that a doInterval entered at that time returns without scanning.
     */
    private boolean inRefresh = false;
     
    public DirectoryWatcher(int intervalSeconds) {
        super(intervalSeconds, "all directory interval watcher.");
    }

    public DirectoryWatcher() {
        super(WATCH_INTERVAL, "all directory interval watcher.");
    }
    
    // tester
    public static void main(String[] args) {
        // Manual check: registers several directories, each with an initial snapshot so only later
        // edits are reported, then starts the watcher with an interval of 5.
        DirectoryWatcher dw = new DirectoryWatcher(5);
        dw.addListener(new FileListener());
        dw.addDirectory("C:\\Testing FB\\TofuHunter\\src", true);
        dw.addDirectory("C:\\Testing FB\\TofuHunter\\src\\game_th", true);
        dw.addDirectory("C:\\Testing FB\\TofuHunter\\src\\game_th\\examples", true);
        dw.addDirectory("C:\\Testing FB\\TofuHunter\\src\\game_th\\utils", true);
        
        dw.addDirectory("C:\\Testing FB\\ZooKeeper\\src", true);
        dw.addDirectory("C:\\Testing FB\\ZooKeeper\\src\\game_zk", true);
        dw.addDirectory("C:\\Testing FB\\ZooKeeper\\src\\game_zk\\core", true);
        
        dw.addDirectory("C:\\Testing FB\\MaxBlackJack\\src", true);
        dw.addDirectory("C:\\Testing FB\\MaxBlackJack\\src\\game_bj", true);
        dw.addDirectory("C:\\Testing FB\\MaxBlackJack\\src\\game_bj\\core", true);
        dw.addDirectory("C:\\Testing FB\\MaxBlackJack\\src\\game_bj\\main", true);
        dw.addDirectory("C:\\Testing FB\\MaxBlackJack\\src\\game_bj\\personalities", true);
        dw.addDirectory("C:\\Testing FB\\MaxBlackJack\\src\\game_bj\\utils", true);
        dw.start();
    }
    
    public void start()
    {
    	super.start();
    }

    public void stop()
    {
    	super.stop();
    }

    /**
     * forceInit takes a snapshot at once, so the first interval reports only later differences;
     * without it, the first interval reports every existing entry as added. Adding a name a second
     * time only raises its usage count, plus a fresh snapshot when forceInit is set.
     */
    public void addDirectory(String directoryName, boolean forceInit)
    {
    	if (!isActive)
    	{
    	    DirectorySnapshot snap = null;
   	        if (!fMonitorList.containsKey(directoryName))
   	        {
       	        snap = new DirectorySnapshot(directoryName);
       	        fMonitorList.put(directoryName, snap);
   	    	}
   	        else
   	        {
   	        	snap = fMonitorList.get(directoryName);
   	    	}
   	        if (snap != null)
   	        {
   	        	snap.startMonitor();
   	            if (forceInit)
   	            {
   	            	snap.takeSnapshot();
   	        	}
   	        }
    	}
    	else 
		{
    		// Queued requests drop forceInit; refresh replays them with false.
    		fAddMonitorList.add(directoryName);
    		pendingAdds = true;
		}
    }

    /**
     * Lowers the usage count and forgets the directory at zero; a name that was never added is
     * ignored. Example: added twice and removed once, it is still scanned.
     */
    public void removeDirectory(String directoryName)
    {
    	if (!isActive)
    	{
	        if (fMonitorList.containsKey(directoryName))
	        {
	        	DirectorySnapshot snap = fMonitorList.get(directoryName);
	            if (snap != null)
	            {
	            	snap.stopMonitor();
	                if (!snap.inUse())
	            	{
	                	fMonitorList.remove(directoryName);
	        		}
	        	}
	    	}
    	}
    	else
    	{
    		fRemoveMonitorList.add(directoryName);
    		pendingRemoves = true;
    	}
	}

    /**
     * Applies adds before removes, so a name that was not watched and is queued for both in one
     * scan ends up unwatched again.
     */
    private void refresh()
    {
    	inRefresh = true;
    	Iterator iter;
		if (pendingAdds)
		{
        	iter = fAddMonitorList.iterator();
        	while( iter.hasNext()) {
        		String directoryName = (String)iter.next();
            	addDirectory(directoryName, false);
        	}
            fAddMonitorList.clear();
            pendingAdds = false;
    	}
		
		if (pendingRemoves)
		{
        	iter = fRemoveMonitorList.iterator();
        	while( iter.hasNext()) {
        		String directoryName = (String)iter.next();
            	removeDirectory(directoryName);
        	}
            fRemoveMonitorList.clear();
            pendingRemoves = false;
    	}
		inRefresh = false;
	}

    /**
     * Skips overlapping runs. Each snapshot is retaken and then compared, and the callbacks that
     * re-enter addDirectory and removeDirectory land in the queues because isActive is set.
     */
    protected void doInterval() {
       if (isActive || inRefresh)
       {
    	   return;
       }
       
       isActive = true;
       
       String fileName;
       DirectorySnapshot snap;
       for (Iterator<String> currentIt = fMonitorList.keySet().iterator(); currentIt.hasNext();) {
    	   fileName = currentIt.next();
    	   snap = fMonitorList.get(fileName);
    	   if (snap != null)
    	   {
            	snap.takeSnapshot();
            	snap.detectChanges(this);
    	   }
       }

       isActive = false;
       
       // Runs only after isActive is cleared, so the replayed calls change fMonitorList directly.
       refresh();
    }
}
