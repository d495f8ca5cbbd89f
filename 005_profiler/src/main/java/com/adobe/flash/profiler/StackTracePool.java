/*
 * Interns StackTrace instances: getStackTrace returns a pooled trace equal to its argument, or
 * pools and returns the argument, so equal traces share one object; entries disappear once their
 * key trace becomes unreachable.
 */
package com.adobe.flash.profiler;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pool of shared stack trace instances.
 */
public class StackTracePool
{
    private Map<StackTrace, WeakReference<StackTrace>> stackTraceMap =
        new WeakHashMap<StackTrace, WeakReference<StackTrace>>();

    public StackTrace getStackTrace(StackTrace stackTrace)
    {
        if (stackTraceMap.containsKey(stackTrace))
        {
            stackTrace = stackTraceMap.get(stackTrace).get();
        }
        else
        {
            stackTraceMap.put(stackTrace, new WeakReference<StackTrace>
                    (stackTrace));
        }
        return stackTrace;
    }
}
