/*
 * Provides a shared base for profiler sessions. It holds the client, the session info and the
 * lists of live performance and memory listeners. load replaces the info with a fresh one read
 * from a directory, and save writes the current info into an existing directory. Listener lists
 * skip duplicates and are emptied by close(). The single-class caller and callee queries wrap
 * their arguments in one-element arrays and pass them to the array overloads.
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.LiveMemoryListener;
import com.adobe.flash.profiler.LivePerformanceListener;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.SessionInfo;
import com.adobe.flash.profiler.util.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SessionBase implements Session
{
    protected Client client;
    protected Info info;
    protected List<LivePerformanceListener> performanceListeners;
    protected List<LiveMemoryListener> memoryListeners;

    public SessionBase(Client client)
    {
        this.client = client;
        performanceListeners = new ArrayList<LivePerformanceListener>();
        memoryListeners = new ArrayList<LiveMemoryListener>();
    }

    public Info getInfo()
    {
        return info;
    }

    public Control getSessionControl()
    {
        // This base returns no control object.
        return null;
    }
      
    public void load (File path, ProgressMeter pm)
    throws IOException
    {
        // The check runs only when assertions are enabled. Otherwise a bad path reaches Info.load
        // unchecked.
        assert path.exists() && path.isDirectory();
        info = new Info ();
        info.load (path, pm);
    }

    public void save (File path, ProgressMeter pm)
    throws IOException
    {
        // A missing path gives FileNotFoundException and a non-directory gives IOException. Both
        // are thrown before info is used, so info must already be set.
        if (!path.exists ())
        {
            throw new FileNotFoundException (path.toString ());
        }
        if (!path.isDirectory())
        {
            throw new IOException (Messages.getString("SessionBase.NotDirectory", path.toString()));
        }
        info.save (path, pm);
    }

    public void close()
    {
        // This is the base-class so if a subclass overrides
        // this method it should call super.close() first.

        performanceListeners.clear();
        memoryListeners.clear();
    }

    @Override
    public void addLiveMemoryListener(LiveMemoryListener listener)
    {
        // Duplicates are detected with equals, so adding the same listener twice leaves one entry.
        if (!memoryListeners.contains(listener))
        {
            memoryListeners.add(listener);
        }
    }

    @Override
    public SessionInfo getSessionInfo()
    {
        return info;
    }

    @Override
    public void addLivePerformanceListener(LivePerformanceListener listener)
    {
        if (!performanceListeners.contains(listener))
        {
            performanceListeners.add(listener);
        }
    }

    @Override
    public IPerformanceData getCalleeData (long ts1, long ts2, QName className, QName methodName, ProgressMeter progressMeter)
    {
        // For example, one class and one method become the arrays {className} and {methodName},
        // with the time range and progress meter passed through unchanged.
        return getCalleeData(ts1, ts2, new QName[]{ className }, new QName[]{ methodName }, progressMeter);
    }

    @Override
    public IPerformanceData getCallerData (long ts1, long ts2, QName className, QName methodName, ProgressMeter progressMeter)
    {
        return getCallerData(ts1, ts2, new QName[]{ className }, new QName[]{ methodName }, progressMeter);
    }

}
