/*
 * Declares a profiler view extension whose start, stop and hide methods all have empty bodies.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.Session;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class ViewExtension {
	
	/**
	 * Ignores both arguments and never throws the declared PartInitException.
	 */
	public void start(Session trace, IWorkbenchPage page) throws PartInitException {}
	
	public void stop() {}
	
	public void hideView() {}
}
