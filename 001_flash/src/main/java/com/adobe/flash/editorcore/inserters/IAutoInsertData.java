/*
 * Read-only view of an auto-insert edit: its replacement text, the replaced range and an optional
 * cursor offset, adaptable through IAdaptable.
 */
package com.adobe.flash.editorcore.inserters;

import org.eclipse.core.runtime.IAdaptable;

public interface IAutoInsertData extends IAdaptable
{
	public String getText();
	public int getCursorOffset();
	public boolean hasCursorOffset();
	public int getOffset();
	public int getReplaceLength();
}
