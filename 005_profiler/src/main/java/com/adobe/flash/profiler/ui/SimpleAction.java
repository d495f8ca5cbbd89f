/*
 * A JFace action bound to one view; run hands the view, its runtime class and the action itself to
 * ViewActionDelegate.run.
 */
package com.adobe.flash.profiler.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IViewPart;

class SimpleAction extends Action
{
	protected ViewPartBase view;
	protected Class<? extends IViewPart> viewClass;

	SimpleAction(IViewPart view, String text)
	{
		super(text);
		// The cast requires the view to be a ViewPartBase.
		this.view = (ViewPartBase)view;
		viewClass = view.getClass();
	}

	SimpleAction(IViewPart view, String text, ImageDescriptor image)
	{
		super(text, image);
		this.view = (ViewPartBase)view;
		viewClass = view.getClass();
	}

	public void run()
	{
		ViewActionDelegate.run(view, viewClass, this);
	}
}
