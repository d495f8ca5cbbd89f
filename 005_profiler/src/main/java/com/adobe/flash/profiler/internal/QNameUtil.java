/*
 * Splits the member and type name strings used by the profiler into a package part and a local
 * name, and returns the matching QName from the shared pool. A "get " or "set " prefix on member
 * names is kept on the local name.
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;

public class QNameUtil
{
    public static QName memberToQName(String memberName)
    {
        int index;
        String prefix = null;
        // The "::" position is found in the full string, before any prefix is removed, so the
        // substrings below skip the four prefix characters. For example, "get a::b" gives index 5,
        // package "a" and name "get b".
        index = memberName.indexOf("::");
        if (memberName.startsWith("get ") || memberName.startsWith("set "))
        {
            prefix = memberName.substring(0, 4);
        }
        QName qName;
        if (index != -1)
        {
            if (prefix != null)
            {
                qName = QNamePool.getQName(memberName.substring(4, index), prefix + memberName.substring(index + 2));
            }
            else
            {
                qName = QNamePool.getQName(memberName.substring(0, index), memberName.substring(index + 2));
            }
        }
        else
        {
            // Without "::", the last single colon splits the name. For example, "a:b" gives
            // package "a" and name "b". With no colon at all, the package is empty.
            index = memberName.lastIndexOf(":");
            if (index != -1)
            {
                if (prefix != null)
                {
                    qName = QNamePool.getQName(memberName.substring(4, index), prefix + memberName.substring(index + 1));
                }
                else
                {
                    qName = QNamePool.getQName(memberName.substring(0, index), memberName.substring(index + 1));
                }
            }
            else
            {
                qName = QNamePool.getQName("", memberName);
            }
        }
        return qName;
    }

    public static QName typeToQName(String typeName)
    {
        // When a slash is present, only the text before it is searched for "::", but the split is
        // applied to the whole string. For example, "p::C/x" gives package "p" and name "C/x",
        // while "C/x" with no "::" gives an empty package.
        int index = typeName.indexOf("/");

        String ns = null;
        if (index != -1)
        {
            ns = typeName.substring(0, index);
            index = ns.indexOf("::");
        }
        else
        {
            index = typeName.indexOf("::");
        }

        String pkg;
        String name;
        if (index != -1)
        {
            pkg = typeName.substring(0, index);
            name = typeName.substring(index + 2);
        }
        else
        {
            pkg = "";
            name = typeName;
        }
        return QNamePool.getQName(pkg, name);
    }
}
