/*
 * Callbacks a watcher makes for start, stop, add, change and delete, each given the resource
 * concerned.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

public interface IResourceListener {
	public void onStart(Object resource);
	public void onStop(Object resource);
    public void onAdd(Object resource);
    public void onChange(Object resource);
    public void onDelete(Object resource);
}
