/*
 * Marker type for file listeners; it adds nothing to IResourceListener's callbacks.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

public interface IFileListener extends IResourceListener
{
}
