package com.adobe.flash.codecoverage.util;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.ui.PlatformUI;

/**
 * Paints coverage annotations with a black foreground, and leaves any part of the range covered by
 * the text selection to SWT's own selection highlight.
 */
public class HighlightStrategy implements AnnotationPainter.IDrawingStrategy, ISelectionChangedListener {

    /**
     * This color is never disposed in the code here.
     */
    private Color foreGroundCol = new Color(PlatformUI.getWorkbench().getDisplay(), 0x00, 0x00, 0x00);

    public void draw(Annotation annotation,
                        GC gc,
                        StyledText textWidget,
                        int offset,
                        int length,
                        Color color) {

        // Zero-length ranges are not drawn, because getTextBounds needs a range of at least one
        // character.
        if( length <= 0 ) {
            return ;
        }

        if(gc != null) {
            Rectangle selLineBounds = null;
            int selLineLength = 0;
            int selLineOffset = 0;

            // the line selection and background selection are actually conflicting so check for both
            Point selection = textWidget.getSelection();
            if(selection != null && selection.x != selection.y) {
                // Selection starts at or before the annotation: either drop the drawing entirely
                // or draw only the part after the selection end.
                if(selection.x <= offset) {
                    // Whole annotation falls inside the selection
                    if(selection.y >= offset + length - 1) {
                        return; // Use the SWT selection for highlighting
                    }

                    // Selection partially overlaps the annotation
                    if(selection.y > offset && selection.y < offset + length) { 
                        length =  length + offset - selection.y; // Remaining annotation length
                        offset = selection.y; // Remaining annotation offset
                    }
                } else if(selection.x < offset + length) {
                    if(selection.y >= offset + length) { // Selection overlaps end of annotation
                        // The selection covers the tail of the annotation, so only the head is
                        // drawn.
                        length = selection.x - offset ;
                    } else if(selection.y < offset + length) { // Selection lies inside the annotation
                        // The selection sits inside the annotation, so the head and the tail are
                        // drawn separately. For example, offset 10, length 10 and selection 12-15
                        // give a head of 10-11 and a tail of 15-19.
                        selLineLength = length + offset - selection.y;
                        selLineOffset = selection.y;
                        if(selLineLength > 0) {
                            selLineBounds = textWidget.getTextBounds(selLineOffset, selLineOffset + selLineLength - 1);
                        }

                        length = selection.x - offset ;
                    }
                }
            } 

            Rectangle bounds = textWidget.getTextBounds(offset, offset + length - 1);
            gc.setBackground(color);
            gc.setForeground(foreGroundCol);
            // The caret is hidden while drawing so the drawn text does not paint over it.
            Caret caret = textWidget.getCaret();
            if(caret != null) {
                caret.setVisible(false);
            }
            drawString(gc, textWidget, offset, length, bounds);
            if(selLineBounds != null) {
                drawString(gc, textWidget, selLineOffset, selLineLength, selLineBounds);
            }
            if(caret != null) {
                caret.setVisible(true);
            }
        } else {
            // When we are off screen tell SWT to redraw the line. Necessary in the case that we
            // scrolled to a line, deselected a line and then scrolled off. In that case we don't
            // get ANY paint messages when we scroll back in.
            textWidget.redrawRange(offset, length, false);
        }
    }

    
    /**
     * GC.drawString expands no tab, so the range's background is filled and each run of text
     * between its tabs is drawn where the widget lays it out, with the widget's own tab width.
     */
    private void drawString(GC gc, StyledText textWidget, int offset, int length, Rectangle bounds) {
        String text = textWidget.getTextRange(offset, length);
        gc.fillRectangle(bounds);
        for(int start = 0, end; start < length; start = end + 1) {
            end = text.indexOf('\t', start);
            if(end < 0) {
                end = length;
            }
            if(end > start) {
                Rectangle runBounds = textWidget.getTextBounds(offset + start, offset + end - 1);
                gc.drawString(text.substring(start, end), runBounds.x, runBounds.y);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent e) {
        // Assumes the event source is a SourceViewer; any other source throws ClassCastException.
        SourceViewer widget = (SourceViewer)e.getSource();
        widget.getTextWidget().redraw();
   }

}
