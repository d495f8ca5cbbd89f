/*
 * Routes Eclipse view actions to methods on the view, found by reflection. The part of the action
 * id after its last dot becomes a method name with the prefix "do", plus the suffix "Menu" for
 * menu variants. The method is looked up on the view's class and then its superclasses, and is
 * invoked with the action. init must run before run or selectionChanged, because it stores the
 * view and its class. selectionChanged sets each action's enabled state and records the action in
 * the view's toolbar map.
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ViewActionDelegate implements IViewActionDelegate
{
	/**
	 * Maps an action id to the one view class where that action stays enabled whatever the
	 * selection is.
	 */
	private static Map<String, Class<? extends IViewPart>> exceptions = new HashMap<String, Class<? extends IViewPart>>();
	static
	{
		exceptions.put("com.adobe.flash.profiler.ui.OfflineMonitor.Open", OfflineMonitor.class);
		exceptions.put("com.adobe.flash.profiler.ui.Monitor.Launch", Monitor.class);
		exceptions.put("com.adobe.flash.profiler.ui.Monitor.ClearViews", Monitor.class);
		exceptions.put("com.adobe.flash.profiler.ui.Monitor.HideEditors", Monitor.class);
	}
	
	protected ViewPartBase view;
	protected Class<? extends IViewPart> viewClass;

	public void init(IViewPart view)
	{
		// The cast requires a ViewPartBase; any other view makes init throw ClassCastException.
		this.view = (ViewPartBase)view;
		this.viewClass = this.view.getClass();
	}

	public void run(IAction action)
	{
		run(view, viewClass, action);
	}

	public static void run(ViewPartBase view, Class<? extends IViewPart> viewClass, IAction action)
	{
		String id = action.getId();
		// For the id "com.adobe.flash.profiler.ui.Monitor.Launch" this gives "doLaunch". An id
		// with no dot gives lastIndexOf of -1, so the whole id is used.
		String methodName = "do" + id.substring(id.lastIndexOf('.') + 1);
		run(view, viewClass, methodName, new Object[]{action}, new Class[]{IAction.class});
	}

	public static void runMenu(ViewPartBase view, Class<? extends IViewPart> viewClass, IAction action, Menu menu)
	{
		String id = action.getId();
		// The same id gives "doLaunchMenu", which is looked up with the parameter types (IAction,
		// Menu).
		String methodName = "do" + id.substring(id.lastIndexOf('.') + 1) + "Menu";
		run(view, viewClass, methodName, new Object[]{action, menu}, new Class[]{IAction.class, Menu.class});
	}

	private static void run(ViewPartBase view, Class<? extends IViewPart> viewClass, String methodName, Object[] args, Class<?>[] parameterTypes)
	{
		try 
		{
			Method m = getDeclaredMethod(viewClass, methodName, parameterTypes);
			// A missing method is ignored without any message, while failures during lookup or
			// invocation are only logged and never reach the caller.
			if (m != null)
			{
				m.invoke(view, args);
			}
		}
		catch (Throwable t)
		{
			GlobalLog.log(null, t);
		}
	}

	private static Method getDeclaredMethod(Class<?> c, String methodName, Class<?>[] parameterTypes)
	{
		while (c != null)
		{
			try
			{
				// getDeclaredMethod sees only the methods declared on this exact class, so a
				// handler inherited from a base view is found by walking up through getSuperclass
				// until it runs out.
				return c.getDeclaredMethod(methodName, parameterTypes);
			}
			catch (NoSuchMethodException e)
			{
				c = c.getSuperclass();
			}
		}	

		return null;
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		String id = action.getId();
		Class<? extends IViewPart> viewClass = exceptions.get(id);
		// exceptions.get returns null for unlisted ids, and this.viewClass is never null after
		// init, so unlisted actions skip this branch. A non-empty selection leaves the current
		// enabled state unchanged.
		if (this.viewClass == viewClass)
		{
			action.setEnabled(true);
		}
		else if ((selection == null) || (selection.isEmpty()))
		{
			action.setEnabled(false);
		}
		// Actions are keyed by id, so repeated selection changes overwrite the same toolbar entry.
		view.addToToolbar(action);
	}
	
}
