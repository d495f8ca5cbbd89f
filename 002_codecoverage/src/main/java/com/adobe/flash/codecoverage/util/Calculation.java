package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.ui.CodeCoveragePlugin;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * Simple utility class for controlling the execution of a job.
 * 
 */
public abstract class Calculation 
	extends Job
	implements IJobChangeListener
{
	/**
	 * Utility class for controlling the execution of a job.
	 * 
	 * @param title The name of the job.
	 * @param user <code>true</code> means that the job is visible to the user.
	 * @param useProgressMeter <code>true</code> means that the job displays a progress meter.
 	 * @param delay The amount of delay after the job finishes before running again (in milliseconds).
 	 * A value less than or equal to zero means that the job will run once.
	 */
	public Calculation(String title,boolean user,boolean useProgressMeter,long delay) {
		// Runs as an Eclipse Job that listens to its own lifecycle, so it can update the UI after
		// each run and reschedule itself.
		super(title);
		setUser(user);
		this.useProgressMeter = useProgressMeter;
		this.delay = delay;
		// Registering itself means done() runs after every execution, which drives both the view
		// update and the repeat scheduling.
		addJobChangeListener(this);
	}

	/**
	 * Utility class for controlling the execution of a job.
	 * User <i>may</i> be <code>true</code>, progress meter 
	 * <i>will</i> be used and the job will 
	 * only run once.
	 * 
	 * @param title The name of the job.
	 */
	public Calculation(String title) {
		// A delay of 0 means the job runs once and is not rescheduled.
		this(title,true,true,0);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.internal.jobs.InternalJob#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected IStatus run(IProgressMonitor monitor) {
		// The task uses 100 work units; ProgressMeter reports against that total.
		if (useProgressMeter)
			monitor.beginTask(getName(),100);

		try {
			// doCalculation gets null when the progress meter is off, so subclasses must handle a
			// null meter.
			doCalculation(useProgressMeter ? new ProgressMeter(monitor) : null);
		}
		catch (Throwable t) {
			// Any Throwable is logged and swallowed, so the job still reports OK unless it was
			// cancelled.
			GlobalLog.log(null, t);
		}

		if (useProgressMeter)
			monitor.done();

		// The cancel status is what done() checks to skip the view update and rescheduling.
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}
	
	/** 
	 * Returns whether the job should run again. 
	 * The default implementation returns true.
	 * @return <code>true</code> (default) if the job should restart itself.
	 */
	protected boolean runAgain() {
		// Subclasses override this to stop a repeating job. It matters only when the delay is
		// above zero.
		return true;
	}

	/** Defines a long running process. */
	protected abstract void doCalculation(ProgressMeter progress);

	/** Based on the results of doCalculation(), updates a view. */
	protected abstract Runnable doViewUpdate();


	/* (non-Javadoc)
	 * @see 
org.eclipse.core.runtime.jobs.IJobChangeListener#aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void aboutToRun(IJobChangeEvent event) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#awake(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void awake(IJobChangeEvent event) {
	}
		
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void done(IJobChangeEvent event) {
		// Skip the view update if the job was cancelled.
		if (event.getResult() == Status.CANCEL_STATUS)
			return;
		
		// The view update runs synchronously on the UI thread, so done() waits for it to finish.
		Runnable r = doViewUpdate();
		if (r != null) {
			try {
				PlatformUI.getWorkbench().getDisplay().syncExec(r);
			}
			catch (Throwable t) {
				// Ignore the error if the plugin is inactive.
				if (CodeCoveragePlugin.getDefault() != null)
					GlobalLog.log(null, t);
			}
		}
		
		// The job reschedules only after a non-cancelled run. A cancelled run returns early and
		// ends the cycle.
		if (delay > 0 && runAgain())
			schedule(delay);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#running(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void running(IJobChangeEvent event) {
	}

	/* (non-Javadoc)
	 * @see 
org.eclipse.core.runtime.jobs.IJobChangeListener#scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void scheduled(IJobChangeEvent event) {
	}

	/* (non-Javadoc)
	 * @see 
org.eclipse.core.runtime.jobs.IJobChangeListener#sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void sleeping(IJobChangeEvent event) {
	}

	private boolean useProgressMeter;
	private long delay;
}
