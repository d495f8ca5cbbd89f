/*
 * Stand-in for the IDE host's MXML editor, a multi-page editor whose source page is a text editor.
 */
package com.adobe.flexide.mxml.core.editor;

import org.eclipse.ui.texteditor.ITextEditor;

public interface IMXMLEditor {
    ITextEditor getTextEditor();
}
