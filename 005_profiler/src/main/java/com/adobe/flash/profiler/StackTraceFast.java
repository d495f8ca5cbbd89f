/*
 * Holds a mutable list of StackTraceLine entries that is filled with add and emptied with clear,
 * so one instance can be refilled over and over; LivePerformanceListener.sample receives traces of
 * this type. Equality compares lines with StackTraceLine.equals, that is by name, file name and
 * line number, and the hash uses the first line only. toStackTrace copies the current lines into a
 * separate StackTrace for callers that must keep a trace past the next refill. The remaining
 * accessors and toString mirror StackTrace.
 */
package com.adobe.flash.profiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A stack trace. A stack trace is a list of StackTraceLines.
 * First line in the trace is the first element in the list etc.
 */
public class StackTraceFast
{
    private List<StackTraceLine> stackTraceLines;

    public StackTraceFast()
    {
        stackTraceLines = new ArrayList<StackTraceLine>();
    }

    public void add(StackTraceLine traceLine)
    {
        stackTraceLines.add(traceLine);
    }

    public void clear()
    {
        stackTraceLines.clear();
    }

    /**
     * Answers the hash value of the first line only.
     */
    public int hashCode()
    {
        // An empty trace throws IndexOutOfBoundsException here. StackTraceLine.hashCode mixes
        // name, file name and line number, the same fields compared in equals, so equal traces
        // hash alike.
        return stackTraceLines.get(0).hashCode();
    }

    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (object instanceof StackTraceFast)
        {
            StackTraceFast stackTrace = (StackTraceFast) object;

            // Equal counts are checked first, so the second iterator cannot run out before the
            // first one.
            if (getLineCount() != stackTrace.getLineCount())
            {
                return false;
            }

            Iterator<StackTraceLine> i1 = stackTraceLines.iterator();
            Iterator<StackTraceLine> i2 = stackTrace.stackTraceLines.iterator();

            while (i1.hasNext())
            {
                // equals is called on this trace's line, so a null line here throws
                // NullPointerException, while a null line in the other trace just makes the traces
                // unequal.
                if (!i1.next().equals(i2.next()))
                {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * A StackTrace with the same lines, which can be kept: the protocol handler reuses this trace
     * for each message.
     */
    public StackTrace toStackTrace()
    {
        // The new list holds the same StackTraceLine objects, not copies, but clearing or
        // refilling this trace afterwards leaves the returned trace's list unchanged.
        StackTrace result = new StackTrace(stackTraceLines.size());
        result.getStackTraceLines().addAll(stackTraceLines);
        return result;
    }

    public int getLineCount()
    {
        return stackTraceLines.size();
    }

    private QName getClassName(int lineNumber)
    {
        QName result = stackTraceLines.get(lineNumber).getClassName();
        return result;
    }

    private QName getFunctionName(int lineNumber)
    {
        QName result = stackTraceLines.get(lineNumber).getFunctionName();
        return result;
    }

    public String getFileName(int lineNumber)
    {
        return stackTraceLines.get(lineNumber).fileName;
    }

    public String getName(int lineNumber)
    {
        return stackTraceLines.get(lineNumber).getName();
    }

    /**
     * The argument is a list index; the result is the stored source line number.
     */
    public int getLineNumber(int lineNumber)
    {
        return stackTraceLines.get(lineNumber).lineNumber;
    }

    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
        // Same format as StackTrace.toString; a line with no class, no file name and a function
        // name printing as [io] comes out as "\tat [io]", with no "()" appended because the name
        // starts with "[".
        for (int i = 0; i < stackTraceLines.size(); i++)
        {
            stringBuffer.append("\tat ");
            QName className = getClassName(i);
            if (className != null)
            {
                stringBuffer.append(className.toString());
                stringBuffer.append("/");
            }
            QName functionName = getFunctionName(i);
            if (functionName != null)
            {
                String functionNameString = functionName.toString();
                stringBuffer.append(functionNameString);
                // anonymous and $cinits have a different syntax
                if (!functionNameString.startsWith("["))
                {
                    stringBuffer.append("()");
                }
            }
            String fileName = stackTraceLines.get(i).fileName;
            if (fileName != null && fileName.length() > 0)
            {
                stringBuffer.append(" [");
                stringBuffer.append(fileName);
                stringBuffer.append(":");
                stringBuffer.append(stackTraceLines.get(i).lineNumber);
                stringBuffer.append(" ]");
            }
            if (i + 1 < stackTraceLines.size())
            {
                stringBuffer.append("\n");
            }
        }
        return stringBuffer.toString();
    }
}
