package com.adobe.flash.profiler;

import java.util.Iterator;

/**
 * The information about a newly created session
 */
public interface SessionInfo
{
    /**
     * Returns a number identifying the session. The session number is unique
     * for a host within a Profiler instance (i.e. all historical and live
     * sessions for a given host are represented by unique numbers; if the host
     * profiler engine is restarted its sessions restart from zero).
     * @return Session number
     */
    public int getIdentifier();

    /**
     * Returns the host name where the session runs.
     * @return Host name
     */
    public String getHostName();

    /**
     * Returns the application name which is being profiled.
     * @return Application name
     */
    public String getApplication();

    /**
     * Returns the views available in the session: String views
     * @return views available
     */
    public Iterator<?> getViews();
}
