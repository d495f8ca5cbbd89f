/*
 * Represents one frame of a profiler stack trace: the raw name string, source file name, line
 * number and a StackTraceLineKey. Class and function names are not computed at construction. The
 * first call to getClassName or getFunctionName parses the raw name once through parseName and
 * caches both QName results, guarded by fParsed. equals and hashCode use only the raw name, file
 * name and line number, so the key and the parsed names play no part in them.
 */
package com.adobe.flash.profiler;

import com.adobe.flash.profiler.internal.QNameUtil;
import com.adobe.flash.profiler.internal.ondisk.StackTraceLineKey;

/**
 * A stack trace line is a basic element for stack traces.
 * It holds source file name, line number and function (or
 * $cinit function) name.
 */
public class StackTraceLine
{
    public StackTraceLineKey key;
    /**
     * The name in the stack trace. A name can be anything as pressed in
     * Flash 9 without any interpretation (i.e. even wrong XML as passed by the
     * profiler.
     */
    private String name;
    public String fileName;

    public int lineNumber;
    private QName className;
    private QName functionName;
    private boolean fParsed;
    boolean fClassNameRead = false;

    public String getFileName() {
        return fileName;
    }

    public StackTraceLine(String pName, String pFileName,
                           int lineNumber, StackTraceLineKey key)
    {
        fParsed = false;
        this.name = pName;
        this.fileName = pFileName;
        this.lineNumber = lineNumber;

        this.key = key;
    }

    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (object instanceof StackTraceLine)
        {
            StackTraceLine stLine = (StackTraceLine) object;
            // A null name matches only a null name, and file names follow the same rule below.
            if (this.name != null)
            {
                if (!this.name.equals(stLine.name))
                {
                    return false;
                }
            }
            else
            {
                if (stLine.name != null)
                {
                    return false;
                }
            }
            if (this.fileName != null)
            {
                if (!this.fileName.equals(stLine.fileName))
                {
                    return false;
                }
            }
            else
            {
                if (stLine.fileName != null)
                {
                    return false;
                }
            }
            if (this.lineNumber != stLine.lineNumber)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the unparsed (as sent by Flash 9) name.
     * @return Name of the trace line
     */
    public String getName()
    {
        return name;
    }

    private void parseName(String name)
    {
        // A name containing "///" gets function "[io]" and no class name, so getClassName returns
        // null for it.
        if (name.indexOf("///") != -1)
        {
            setFunctionName("[io]");
        }
        else
        {
            // Splits at the first slash: "Foo$/bar" gives class "Foo", after setClassName drops
            // the trailing "$", and function "bar".
            int slash = name.indexOf("/");
            if (slash != -1)
            {
                setClassName(name.substring(0, slash));
                setFunctionName(name.substring(slash + 1));
            }
            else
            {
                // also parse $cinit(): they have no explicit match though
                int cinit = name.indexOf("$cinit");
                // Without a slash, a name like "Foo$cinit" gives class "Foo" and function
                // "$cinit"; any text after "$cinit" is ignored.
                if (cinit != -1)
                {
                    setClassName(name.substring(0, cinit));
                    setFunctionName("$cinit");
                }
                else
                {
                    // Empty names, "<anonymous>" and names starting with "[" get only a function
                    // name, while any other plain name is used as both class and function name.
                    if (!name.equals("") && !name.equals("<anonymous>") &&
                            !name.startsWith("["))
                    {
                        setClassName(name);
                    }
                    setFunctionName(name);
                }
            }
        }
    }

    private void setClassName(String tempName)
    {
        assert tempName != null : "Null class name";

        // Removes the last character if its a $ sign
        if (tempName.endsWith("$"))
        {
            tempName = tempName.substring(0, tempName.length() - 1);
        }
        QName qName = QNameUtil.memberToQName(tempName);
        className = qName;
    }

    private void setFunctionName(String tempName)
    {
        assert tempName != null : "Null function name";

        // An empty function name, such as the part after the slash in "Foo/" or a wholly empty raw
        // name, is stored as "<anonymous>".
        if (tempName.length() == 0)
        {
            tempName = "<anonymous>";
        }
        QName qName = QNameUtil.memberToQName(tempName);
        functionName = qName;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;

        // XOR of the same three fields equals compares, so equal lines hash alike; a null field
        // contributes 0.
        hash = (fileName != null ? fileName.hashCode() : 0) ^
                (name != null ? name.hashCode() : 0) ^ this.lineNumber;
        return hash;
    }

    public QName getClassName()
    {
        if (!fParsed)
        {
            // Parsing calls indexOf on the raw name, so a null name throws NullPointerException
            // here even though equals and hashCode accept null.
            parseName(name);
            fParsed = true;
        }
        return className;
    }

    public QName getFunctionName()
    {
        if (!fParsed)
        {
            parseName(name);
            fParsed = true;
        }
        return functionName;
    }
}
