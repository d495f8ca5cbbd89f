/*
 * Stand-in for the code model's import target (the code model can't be had): what an import
 * statement, or a package, makes visible.
 */
package com.adobe.flexbuilder.codemodel.common;

public interface IImportTarget
{
    /** The qualified name that name stands for under this import, or null if it doesn't cover it. */
    String getQualifiedName(String name);

    boolean isWildcard();

    String getTargetPackage();
}
