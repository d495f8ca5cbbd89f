/*
 * Stand-in for the code model's member lookup helper (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flash.compiler.definitions.IClassDefinition;
import com.adobe.flash.compiler.projects.ICompilerProject;

public class MemberedDefinitionUtils
{
    public static com.adobe.flash.compiler.definitions.IDefinition getMemberByName(IClassDefinition cls,
            ICompilerProject project, String name, ASDefinitionFilter filter)
    {
        return ((IClass)cls).getMemberByName(name, filter);
    }
}
