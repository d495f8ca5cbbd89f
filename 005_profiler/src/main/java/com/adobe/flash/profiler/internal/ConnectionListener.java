/*
 * Declares callbacks for player connect and disconnect and for file open and close events; only
 * the disconnect and close callbacks also receive a Session.
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.Session;

public interface ConnectionListener
{
    public abstract void playerConnected(Info info);

    public abstract void playerDisconnected(Info info, Session session);

    public abstract void fileOpened(Info info);

    public abstract void fileClosed(Info info, Session session);
}
