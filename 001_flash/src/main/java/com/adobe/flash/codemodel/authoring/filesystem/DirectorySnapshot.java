/*
 * Keeps two maps from entry name to last-modified time for one directory's immediate entries, and
 * compares them to report what changed. takeSnapshot moves the current map into the previous one
 * and rereads the directory. detectChanges then compares the two maps and calls back into a
 * DirectoryWatcher for added files, new subdirectories, changed timestamps and removed entries. A
 * usage count lets the watcher share one snapshot among several registrations of the same
 * directory.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class DirectorySnapshot {

    /**
     * Entries from the scan before the latest one; still empty after the first takeSnapshot.
     */
    private Map previousFiles = new HashMap();
    private Map<String, Long> currentFiles = new HashMap<String, Long>();
    /**
     * Registration count kept by startMonitor and stopMonitor; the watcher forgets this snapshot
     * when it reaches zero.
     */
    private int fUsage = 0;
    private String fDirectory;

    public DirectorySnapshot(String directory) {
        fDirectory = directory;
    }

    public void takeSnapshot() {
        previousFiles.clear();
        previousFiles.putAll(currentFiles);
        currentFiles.clear();
        File theDirectory = new File(fDirectory);
        // A missing directory, or one listFiles cannot read, leaves the current map empty, so the
        // next detectChanges reports every earlier entry as removed.
        if (theDirectory.exists()) {
            File[] children = theDirectory.listFiles();
            if (children == null) {
                return;
            }
            for (int i = 0; i < children.length; ++i) {
                File file = children[i];
                currentFiles.put(file.getName(), new Long(file.lastModified()));
            }
        }
    }

    public void detectChanges(DirectoryWatcher watcher) {
        // check for add'd or modified objects
        File newFile;
        Long lastModified;
        Long prevModified;
        // With no previous scan (a directory registered without forceInit), every entry is new
        // here: files go to resourceAdded, and subdirectories are registered so their contents are
        // reported as added on a later interval.
        for (Iterator currentIt = currentFiles.keySet().iterator(); currentIt.hasNext();) {
            String fileName = (String) currentIt.next();
            lastModified = currentFiles.get(fileName);
            if (!previousFiles.containsKey(fileName)) {
                String fullPath = getAbsolutePath(fileName);
                newFile = new File(fullPath);
                if (newFile.isDirectory())
                {
                    // new subdirectory: watch it too, without an initial snapshot
                    watcher.addDirectory(fullPath, false);
                }
                else
                {
                    watcher.resourceAdded(newFile);
                }
            }
            else {
                if (previousFiles.containsKey(fileName)) {
                    prevModified = (Long) previousFiles.get(fileName);
                    // Any timestamp difference counts, earlier as well as later, so a file
                    // restored with an older time is still reported as changed.
                    int changeValue = prevModified.compareTo(lastModified);
                    if (changeValue != 0) {
                        watcher.resourceChanged(new File(getAbsolutePath(fileName)));
                    }
                }
            }
        }
        // now check for removal.
        for (Iterator previousIt = previousFiles.keySet().iterator(); previousIt.hasNext();) {
            String fileName = (String) previousIt.next();
            if (!currentFiles.containsKey(fileName)) {
                IPath filePath = new Path(fileName);
                String ext = filePath.getFileExtension();
                // A removed name with no extension is treated as a subdirectory and unregistered
                // from the watcher; any other name is reported as a deleted file path.
                if (ext == null)
                {
                    watcher.removeDirectory(getAbsolutePath(fileName));
                }
                else
                {
                    watcher.resourceDeleted(getAbsolutePath(fileName));
                }
            }
        }
    }

    public String getAbsolutePath(String fileName)
    {
        // Builds the path handed to watcher callbacks by joining the directory string and the
        // entry name with the platform separator.
        return fDirectory + File.separatorChar + fileName;
    }

    public void startMonitor()
    {
        fUsage++;
    }

    public void stopMonitor()
    {
        fUsage--;
    }

    public boolean inUse()
    {
        if (fUsage > 0)
        {
        	return true;
        }

    	return false;
    }
}
