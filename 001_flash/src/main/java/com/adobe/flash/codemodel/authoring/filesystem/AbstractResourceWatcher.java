/*
 * Polls on a daemon thread. start creates one thread that sleeps the interval and then calls the
 * subclass's doInterval, and the subclass reports what it finds through resourceAdded,
 * resourceChanged and resourceDeleted, which pass each event to every listener in turn. start and
 * stop are synchronized. The loop goes on only while fThread still names its own thread, so stop
 * ends it by clearing the field and interrupting the sleep, and a second start before stop does
 * nothing.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs doInterval on a daemon thread every interval and hands what a subclass finds to the
 * listeners: additions, changes and deletions.
 */
public abstract class AbstractResourceWatcher implements IResourceWatcher
{
	/**
	 * Copy-on-write, so the polling thread can walk the list while other threads add or remove
	 * listeners without a ConcurrentModificationException.
	 */
	private final List<IResourceListener> fListeners = new CopyOnWriteArrayList<IResourceListener>();
	private final int fIntervalSeconds;
	private final String fName;
	private volatile Thread fThread;

	public AbstractResourceWatcher(int intervalSeconds, String name)
	{
		fIntervalSeconds = intervalSeconds;
		fName = name;
	}

	public synchronized void start()
	{
		if (fThread != null)
			return;
		fThread = new Thread(fName)
		{
			public void run()
			{
				while (fThread == this)
				{
					try
					{
						// The seconds are widened to long before multiplying; an interval of 3
						// sleeps 3000 ms.
						Thread.sleep(fIntervalSeconds * 1000L);
					}
					catch (InterruptedException e)
					{
						return;
					}
					doInterval();
				}
			}
		};
		fThread.setDaemon(true);
		fThread.start();
	}

	public synchronized void stop()
	{
		if (fThread != null)
		{
			fThread.interrupt();
			fThread = null;
		}
	}

	public void addListener(IResourceListener listener)
	{
		fListeners.add(listener);
	}

	public void removeListener(IResourceListener listener)
	{
		fListeners.remove(listener);
	}

	public void removeAllListeners()
	{
		fListeners.clear();
	}

	protected abstract void doInterval();

	public void resourceAdded(Object resource)
	{
		for (IResourceListener listener : fListeners)
			listener.onAdd(resource);
	}

	public void resourceChanged(Object resource)
	{
		for (IResourceListener listener : fListeners)
			listener.onChange(resource);
	}

	public void resourceDeleted(Object resource)
	{
		for (IResourceListener listener : fListeners)
			listener.onDelete(resource);
	}
}
