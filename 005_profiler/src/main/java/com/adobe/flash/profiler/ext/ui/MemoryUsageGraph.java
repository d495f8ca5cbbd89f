/*
 * Shows a labelled canvas that plots peak and current memory over time through a PaintBrush paint
 * listener. The inner Controller is an Eclipse job whose run does nothing: after each run, done
 * executes a UI-thread update that appends one sample, trims the history and redraws, then
 * reschedules itself a second later unless stopped. The memory total is pushed into the controller
 * from outside with setCurrentMemoryUsage, and the session decides whether sampling happens.
 * createPartControl must run before setLabelText, because the label is created there.
 */
package com.adobe.flash.profiler.ext.ui;

import com.adobe.flash.profiler.ext.ui.util.Labels;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.SessionBase;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class MemoryUsageGraph extends ViewPart {

	Canvas canvas;

	PaintBrush paintBrush;

	Label label;

	/**
	 * Number of samples kept in the history; also given to the PaintBrush as its period count.
	 */
	int graphPeriods = 100;

	Controller controller;

	String labelText;
	
    private SessionBase session;


	public void createPartControl(Composite parent) {


		// Layout data for root object

		GridLayout l = new GridLayout();
		l.verticalSpacing = 0;
		l.marginHeight = 0;
		l.marginWidth = 0;
		l.horizontalSpacing = 0;
		parent.setLayout(l);

		GridData g = new GridData();
		g.grabExcessHorizontalSpace = true;
		g.horizontalAlignment = GridData.FILL;

		label = new Label(parent, SWT.NONE);
		label.setLayoutData(g);

		g = new GridData();
		g.grabExcessHorizontalSpace = true;
		g.grabExcessVerticalSpace = true;
		g.horizontalAlignment = GridData.FILL;
		g.verticalAlignment = GridData.FILL;


		canvas = new Canvas(parent, 1);
		// Captured before the canvas foreground is replaced, so axis and legend text keep the
		// canvas's original foreground color.
		Color labelForeGround = canvas.getForeground();
		Color foregroundColor = new Color(canvas.getDisplay(),176,196,222);
		canvas.setForeground(foregroundColor);
		canvas.setLayoutData(g);

		paintBrush = new PaintBrush (canvas.getDisplay(),
				canvas,
				labelForeGround);
		paintBrush.setLabels(com.adobe.flash.profiler.ext.ui.util.Labels.get("time.label"), com.adobe.flash.profiler.ext.ui.util.Labels.get("memory.label")); //$NON-NLS-1$ //$NON-NLS-2$
		paintBrush.setNoOfPeriods(graphPeriods);

		canvas.addPaintListener(paintBrush);
		foregroundColor.dispose();
		// Install context help.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,"com.adobe.flexbuilder.help.MemoryUsageGraph");

	}

	public void setLabelText(String s) {
		labelText = s;
		label.setText(s);
	}

	public void setFocus() {
	}

	public void dispose () {
		super.dispose();

		if (controller != null)
			controller.stop();
	}

	/**
	 * Scheduling happens in the constructor, so creating a controller starts the one-second
	 * sampling loop at once.
	 */
	class Controller extends Job implements IJobChangeListener {
		long currentMemoryUsage;
		long peakMemoryUsage;
		boolean stopped;

		Controller() {

			super(com.adobe.flash.profiler.ext.ui.util.Labels.get("MemoryUsageGraph.0")); //$NON-NLS-1$

			addJobChangeListener(this);
			schedule();
		}

		public void setCurrentMemoryUsage(long currentMemoryUsage) {

			assert currentMemoryUsage >= 0;
			this.currentMemoryUsage = currentMemoryUsage;
		}

		void stop() {
			stopped = true;
		}

		/**
		 * Also points the view back at this controller so the view's dispose can stop it.
		 */
		void setView(MemoryUsageGraph view) {
			view.controller = this;
			this.view = view;
		}

		ArrayList<Long> mxMemoryList = new ArrayList<Long>();
		ArrayList<Long> curMemoryList = new ArrayList<Long>();

		MemoryUsageGraph view;
		private int offset = 0;
		
		private long delay = 1000;

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		protected IStatus run(IProgressMonitor monitor) {
			return Status.OK_STATUS;
		}

		/**
		 * session and graphPeriods are read from the view that created this controller, while view
		 * is whichever view setView set last.
		 */
		protected Runnable doViewUpdate() {

			return new Runnable () {

				public void run () {

					if (view == null || session == null)
						return;
					
					Control control = session.getSessionControl();
					
					// No sample is taken unless the session's control reports running, so paused
					// time adds no points to the graph.
					if (control == null || !control.isRunning())
						return;
					
					// The peak only rises, so every stored peak is at least the current value
					// stored beside it.
					if (peakMemoryUsage < currentMemoryUsage) {
						peakMemoryUsage = currentMemoryUsage;
					}				
					mxMemoryList.add(new Long(peakMemoryUsage));
					curMemoryList.add(new Long(currentMemoryUsage));

					// With 100 periods, the 101st sample makes the size 101, offset becomes 1 and
					// the oldest pair is removed, leaving 100.
					if (mxMemoryList.size() > graphPeriods) {
						//to be used for offset in graph period display for the X-axis
						offset++;
						//removing elements beyond the specified graph periods
						while(mxMemoryList.size() != graphPeriods)
						{
							mxMemoryList.remove(0);
							curMemoryList.remove(0);
						}
					}
					// After stop, samples are still recorded during this pass, but the canvas is
					// not updated.
					if (!stopped) {
						view.paintBrush.setData(mxMemoryList, curMemoryList, peakMemoryUsage, currentMemoryUsage, offset);
						view.paintBrush.setGenerateGraphFlag(true);
						if (!view.canvas.isDisposed())
							view.canvas.redraw();

					}
				}

			};
		}
		public void done(IJobChangeEvent event) {
			Runnable r = doViewUpdate();
			if (r != null) {
				try {
					// syncExec blocks the job thread until the update has finished on the display
					// thread; any failure is logged, not rethrown.
					if (!PlatformUI.getWorkbench().isClosing())
						PlatformUI.getWorkbench ().getDisplay ().syncExec (r);

				} catch (Throwable t) {
					GlobalLog.log(null, t);
				}
			}

			// Rescheduling here, rather than looping in run, is what keeps sampling going; once
			// stopped it needs an explicit schedule to resume.
			if (delay > 0 && runAgain()) {
				schedule(delay);
			}
		}
		
		protected boolean runAgain() {
			return !stopped;
		}

		public void aboutToRun(IJobChangeEvent arg0) {
		}

		public void running(IJobChangeEvent arg0) {
		}

		public void scheduled(IJobChangeEvent arg0) {
		}

		public void awake(IJobChangeEvent arg0) {
		}

		public void sleeping(IJobChangeEvent arg0) {
		}
	}
	
	public void setSession(SessionBase session) {
	    this.session = session;
	}
}
