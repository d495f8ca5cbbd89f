/*
 * Base for background Eclipse jobs that run a subclass computation and then push a UI update. run
 * calls doCalculation, passing a ProgressMeter over a 100-unit task when metering is on, and
 * returns a cancel or OK status. The job listens to itself, so done runs doViewUpdate's Runnable
 * on the workbench display unless the job was cancelled. It then reschedules itself when delay is
 * positive and runAgain agrees.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

public abstract class Calculation extends Job implements IJobChangeListener
{
	private boolean useProgressMeter;
	private long delay;
	
	public Calculation(String message, boolean user, boolean useProgressMeter, long delay)
	{
		super(message);
		setUser(user);
		this.useProgressMeter = useProgressMeter;
		this.delay = delay;
		addJobChangeListener(this);
	}
	
	public Calculation(String message)
	{
		// Defaults: a user job with a progress meter and a delay of 0, so it runs only once.
		this(message, true, true, 0L);
	}

	protected IStatus run(IProgressMonitor monitor) 
	{
		if (useProgressMeter)
		{
			monitor.beginTask(getName(), 100);
		}
		try
		{
			doCalculation(useProgressMeter ? new ProgressMeter(monitor) : null);
		}
		catch (Throwable t)
		{
			// A failed calculation is only logged. The job still returns OK unless the monitor was
			// cancelled, so done still runs the view update.
			GlobalLog.log(null, t);
		}
		if (useProgressMeter)
		{
			monitor.done();
		}

		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}
	
	protected abstract void doCalculation(ProgressMeter meter);
	
	protected abstract Runnable doViewUpdate();
	
	protected boolean runAgain()
	{
		return true;
	}
	
	// IJobChangeListener interface
	
	public void aboutToRun(IJobChangeEvent event) 
	{
	}

	public void awake(IJobChangeEvent event) 
	{
	}

	public void done(IJobChangeEvent event) 
	{
		// The identity check works because run returns this exact constant on cancel, and a
		// cancelled job neither updates the view nor reschedules.
		if (event.getResult() == Status.CANCEL_STATUS)
		{
			return;
		}
		Runnable r = doViewUpdate();
		if (r != null)
		{
			try
			{
				// syncExec blocks the job's thread until the UI runnable finishes.
				PlatformUI.getWorkbench().getDisplay().syncExec(r);
			}
			catch (Throwable t)
			{
				GlobalLog.log(null, t);
			}
		}
		if (delay > 0L)
		{
			if (runAgain())
			{
				// With a delay of 1000, the next run starts about one second after this one ends.
				// This repeats until runAgain returns false or a run is cancelled.
				schedule(delay);
			}
		}
	}

	public void running(IJobChangeEvent event) 
	{
	}

	public void scheduled(IJobChangeEvent event) 
	{
	}

	public void sleeping(IJobChangeEvent event) 
	{
	}
}
