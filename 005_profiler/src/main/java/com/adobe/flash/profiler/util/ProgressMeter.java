/*
 * Adapts percentage progress reports to an Eclipse progress monitor, mapping each percentage into
 * the current [min, max] range and passing on only increases as units of work. Cancellation is
 * read from the monitor; begin and done do nothing.
 */
package com.adobe.flash.profiler.util;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressMeter implements com.adobe.flash.profiler.ProgressMeter
{
    private IProgressMonitor monitor = null;
    private int current;
    private int min;
    private int max;
    
    public ProgressMeter( IProgressMonitor monitor )
    {
        this.monitor = monitor;
        
        current = 0;
        min = 0;
        max = 100;
    }
        
    @Override
    public void setTaskRange( int min, int max )
    {
        this.min = min;
        this.max = max;
        
        current = min;
    }

    @Override
    public void done()
    {
        // NOOP
    }

    @Override
    public void worked( int percent )
    {
        // With min 0, max 200 and percent 25 this gives 50; if current is 30, worked(20) is
        // reported and current becomes 50.
        int newRange = min + (int)((max - min)*percent/100.0);
        int diff = newRange - current;            
        // A repeated or lower percentage reports nothing, so the monitor never gets negative work.
        if(diff > 0)
        {
            monitor.worked(diff);
            current = newRange;
        }
    }

    @Override
    public void beginTask()
    {
        // NOOP
    }

    @Override
    public boolean isCanceled()
    {
        return monitor.isCanceled();
    }
}
