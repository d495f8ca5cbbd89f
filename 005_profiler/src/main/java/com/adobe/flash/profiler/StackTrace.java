/*
 * Holds an ordered list of StackTraceLine entries, index 0 being the first line, and offers
 * per-index accessors that delegate to each line, a printable form, and value equality so traces
 * can serve as map keys, as StackTracePool does. Lines are appended with add and removed with
 * clear. The accessors read the list directly, so an index outside 0 to getLineCount()-1 throws
 * IndexOutOfBoundsException from the list.
 */
package com.adobe.flash.profiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack trace. A stack trace is a list of StackTraceLines.
 * First line in the trace is the first element in the list etc.
 */
public class StackTrace
{
    /**
     * getStackTraceLines hands out this same list rather than a copy, so callers such as
     * StackTraceFast.toStackTrace can add to it in place.
     */
    ArrayList<StackTraceLine> stackTraceLines = new ArrayList<StackTraceLine>();

    public StackTrace(int nblines)
    {
    }

    public List<StackTraceLine> getStackTraceLines()
    {
        return stackTraceLines;
    }

    public void add(StackTraceLine traceLine)
    {
        stackTraceLines.add(traceLine);
    }

    /**
     * Answers the hash value of the first line only.
     */
    public int hashCode()
    {
        // Only the first line is hashed, which keeps hashing cheap, but an empty trace throws
        // IndexOutOfBoundsException here.
        return stackTraceLines.get(0).hashCode();
    }

    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (object instanceof StackTrace)
        {
            StackTrace stackTrace = (StackTrace) object;

            // Traces of different length are never equal, and after this check the loop can index
            // both lists with the same i.
            if (getLineCount() != stackTrace.getLineCount())
            {
                return false;
            }

            for (int i = 0; i < stackTraceLines.size(); i++)
            {
                if (stackTraceLines.get(i) != null &&
                    stackTrace.stackTraceLines.get(i) != null)
                {
                    // Lines are matched by their key, not by StackTraceLine.equals, so name, file
                    // name and line number are not compared here.
                    if (!stackTraceLines.get(i).key.equals(
                            stackTrace.stackTraceLines.get(i).key))
                    {
                        return false;
                    }
                }
                else
                {
                    // A null line on either side makes the traces unequal; with assertions enabled
                    // an AssertionError is raised instead.
                    assert false : "Control should never come here ! " +
                            "Why can be a stack trace line null ?";
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public int getLineCount()
    {
        return stackTraceLines.size();
    }

    public QName getClassName(int lineNumber)
    {
        QName result = stackTraceLines.get(lineNumber).getClassName();
        return result;
    }

    public QName getFunctionName(int lineNumber)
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

    public int getLineNumber(int lineNumber)
    {
        // The argument is a list index; the result is the source line number stored in that line.
        return stackTraceLines.get(lineNumber).lineNumber;
    }

    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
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
            // A newline goes between lines but not after the last, so a one-line trace contains no
            // newline.
            if (i + 1 < stackTraceLines.size())
            {
                stringBuffer.append("\n");
            }
        }
        return stringBuffer.toString();
    }

    public void clear()
    {
        stackTraceLines.clear();
    }
}
