/*
 * Stand-in for the code model's import statement node (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.common.IImportTarget;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.tree.IImportNode;

public class ImportNode extends ASNode implements IImportNode
{
    private final String fName;

    public ImportNode(String name, int start, int end)
    {
        super(start, end);
        fName = name;
    }

    public ImportKind getImportKind() { return ImportKind.AS_SCOPED_IMPORT; }

    public String getImportName() { return fName; }

    public IImportTarget getImportTarget()
    {
        return CMFactoryInternal.getImportTargetFactory().getImportTargetForQualifiedName(fName);
    }
}
