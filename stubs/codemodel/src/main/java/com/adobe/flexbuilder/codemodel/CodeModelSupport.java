/*
 * Stand-in for the code model's support helpers (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel;

import com.adobe.flash.compiler.definitions.IDefinition;
import com.adobe.flash.compiler.projects.ICompilerProject;
import com.adobe.flexbuilder.codemodel.internal.tree.ASNode;
import com.adobe.flexbuilder.codemodel.internal.tree.FileNode;

public class CodeModelSupport
{
    /** The project whose files hold the definition, or null. */
    public static ICompilerProject findCompilerProjectForDefinition(IDefinition definition)
    {
        FileNode file = definition instanceof ASNode ? ((ASNode)definition).getFile() : null;
        return file == null ? null : file.getProject();
    }
}
