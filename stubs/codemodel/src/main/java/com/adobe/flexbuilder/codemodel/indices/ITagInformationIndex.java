/*
 * Stand-in for the code model's MXML tag index (the code model can't be had); the stand-in reads
 * no MXML, so its projects keep no such index.
 */
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.common.DefaultMXMLProvider;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.IClass;

public interface ITagInformationIndex
{
    XMLName[] getTagsForClass(IClass cls);

    ITagInformation getTagInformation(XMLName name, DefaultMXMLProvider provider);
}
