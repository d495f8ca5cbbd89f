/*
 * BaseASModel sets the import name before it calls generate.
 */
package com.adobe.flash.as.core.document;

public interface IImportElement extends IElement
{    
    public void setImportName( String name );

	public void setImportNames( String[] names );
}
