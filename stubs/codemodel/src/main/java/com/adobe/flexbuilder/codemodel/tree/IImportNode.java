/*
 * Stand-in for the code model's import statement node (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.common.IImportTarget;

public interface IImportNode extends IASNode
{
    enum ImportKind { AS_SCOPED_IMPORT, IMPLICIT_IMPORT, MXML_NAMESPACE_IMPORT }

    ImportKind getImportKind();

    /** The name as written, "a.b.C" or "a.b.*". */
    String getImportName();

    IImportTarget getImportTarget();
}
