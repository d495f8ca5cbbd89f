/*
 * Maps percentages reported by the program's progress interface into an Eclipse IProgressMonitor,
 * scaling them into the current task range and sending only forward steps to worked; start and end
 * do nothing.
 */
package com.adobe.flash.codecoverage.util;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressMeter implements com.adobe.flash.codecoverage.ProgressMeter {

    
    private IProgressMonitor monitor;
    
    private int current;
    
    private int min;
    
    private int max;    
    
    public ProgressMeter(IProgressMonitor monitor){
        this.monitor = monitor;
        current = 0;
        min = 0;
        max = 100;
    }
    

    public void setTaskRange(int min, int max) {
        this.min = min;
        this.max = max;
        // Resets the position to min so the next percentDone is measured from the start of the new
        // range.
        this.current = min;
    }


    public void start() {
    }

    public void end() {
    }

    public void percentDone(int n) {
        // With range 20 to 60 and current 20, percentDone(50) gives 20 + 40 * 50 / 100 = 40 and
        // reports worked(20); a later equal or lower value reports nothing.
        n = this.min + (int)((this.max-this.min)*n/100.0); 
        if (n-this.current > 0) {
            monitor.worked(n-this.current);
            this.current = n;
        }
    }

    public boolean isCancelled() {
        return monitor.isCanceled();
    }
}
