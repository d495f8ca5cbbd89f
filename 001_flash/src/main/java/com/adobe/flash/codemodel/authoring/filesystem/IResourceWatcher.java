/*
 * Lifecycle of a resource watcher: start and stop it, and add or remove listeners.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

public interface IResourceWatcher {
    public void start();
    public void addListener(IResourceListener listener);
    public void removeListener(IResourceListener listener);
    public void stop();
}
