/*
 * Implements ProgressMeter with empty methods and isCanceled always false, for callers that need a
 * meter but report nothing.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flash.profiler.ProgressMeter;

/**
 * Dummy (do nothing) progress meter implementation.
 *
 */
public class DummyProgressMeter implements ProgressMeter
{
    public void beginTask() {}
    public void setTaskRange(int total, int ticks) {}
    public void done() {}
    public void worked(int ticks) {}
    public boolean isCanceled() { return false; }
}
