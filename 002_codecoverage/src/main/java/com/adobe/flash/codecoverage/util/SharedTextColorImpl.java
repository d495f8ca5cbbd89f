package com.adobe.flash.codecoverage.util;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;

/**
 * Class holding color scheme for syntax highlighting.
 */
public class SharedTextColorImpl implements ISharedTextColors {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.source.ISharedTextColors#getColor(org.eclipse.swt.graphics.RGB)
	 */
	public Color getColor(RGB rgb) {
		// Every call creates a new Color that no one disposes, and dispose() below frees nothing.
		return new Color(PlatformUI.getWorkbench().getDisplay(), rgb);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.source.ISharedTextColors#dispose()
	 */
	public void dispose() {

	}
}
