/*
 * Declares a code element that renders itself as text for a location.
 */
package com.adobe.flash.as.core.document;

import com.adobe.flash.as.core.document.internal.BaseASModel;

public interface IElement
{
    public String generate( BaseASModel doc, InsertLocation insertLocation );
}
