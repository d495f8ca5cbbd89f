/*
 * Stand-in for the code model's import targets (the code model can't be had): what an import of
 * a name, or of a package's every name, makes visible.
 */
package com.adobe.flexbuilder.codemodel.internal.common;

import com.adobe.flexbuilder.codemodel.common.IImportTarget;

public class ImportTargetFactory
{
    private static class ImportTarget implements IImportTarget
    {
        private final String fPackage;
        private final String fName; // null for a wildcard

        ImportTarget(String pkg, String name)
        {
            fPackage = pkg;
            fName = name;
        }

        /**
         * A short name comes back qualified if the target covers it; a qualified name comes back
         * as it is if it is the imported name, or a name of the wildcard's package.
         */
        public String getQualifiedName(String name)
        {
            int dot = name.lastIndexOf('.');
            if (dot < 0)
            {
                if (fName == null)
                    return fPackage.length() == 0 ? name : fPackage + "." + name;
                return fName.equals(name) ? getImportedName() : null;
            }
            boolean covered = fName == null ? name.substring(0, dot).equals(fPackage) : name.equals(getImportedName());
            return covered ? name : null;
        }

        private String getImportedName()
        {
            return fPackage.length() == 0 ? fName : fPackage + "." + fName;
        }

        public boolean isWildcard() { return fName == null; }

        public String getTargetPackage() { return fPackage; }
    }

    /** The target that covers every name of the package. */
    public IImportTarget getImportTargetForPackageName(String packageName)
    {
        return new ImportTarget(packageName, null);
    }

    /** The target of an import as written: "a.b.C", "a.b.*", or "*" for the unnamed package. */
    public IImportTarget getImportTargetForQualifiedName(String name)
    {
        int dot = name.lastIndexOf('.');
        String last = name.substring(dot + 1);
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        return new ImportTarget(pkg, last.equals("*") ? null : last);
    }
}
