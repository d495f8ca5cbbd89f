/*
 * A JFace action that is its own menu creator, so it shows as a drop-down. A click and the
 * building of the menu are both forwarded to ViewActionDelegate along with the view and its class.
 * Only one menu is alive at a time, because each new menu disposes the previous one.
 */
package com.adobe.flash.profiler.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewPart;

class DropDownAction
extends Action
implements IMenuCreator
{
    protected ViewPartBase view;
    protected Class<? extends IViewPart> viewClass;
    protected Menu currentMenu;
    
    /**
     * The view must be a ViewPartBase, otherwise the cast fails.
     */
    DropDownAction(IViewPart view, String text, ImageDescriptor image)
    {
        super(text, image);
        this.view = (ViewPartBase)view;
        viewClass = view.getClass();
        setMenuCreator(this);
    }
    
    public void run()
    {
        ViewActionDelegate.run(view, viewClass, this);
    }
    
    public void dispose()
    {
        if ( currentMenu != null )
        {
            currentMenu.dispose();
            currentMenu = null;
        }
    }
    
    public Menu getMenu(Control parent)
    {
        if ( currentMenu != null )
        {
            currentMenu.dispose();
        }
        currentMenu = new Menu(parent);
        ViewActionDelegate.runMenu(view, viewClass, this, currentMenu);
        return currentMenu;
    }
    
    public Menu getMenu(Menu parent)
    {
        return null;
    }
}
