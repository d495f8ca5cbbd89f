/*
 * Marks a text range with coverage data: the numeric status picks one of three annotation type
 * ids, the offset and length become its Position, and the hover text is a localized prefix
 * followed by the execution count.
 */
package com.adobe.flash.codecoverage.util;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;

public class FlexCoverageAnnotation extends Annotation{

    private final Position position;

    private Image img;

    private int executionCount;

    public static final String FULL_COVERAGE = "com.adobe.flash.codecoverage.ui.fullCoverageAnnotation"; //$NON-NLS-1$
    
    public static final String PARTIAL_COVERAGE = "com.adobe.flash.codecoverage.ui.partialCoverageAnnotation"; //$NON-NLS-1$
    
    public static final String NO_COVERAGE = "com.adobe.flash.codecoverage.ui.noCoverageAnnotation"; //$NON-NLS-1$

    public static final Object DRAWING_STRATEGY = new Object();

    public FlexCoverageAnnotation(int offset, int length, int status, String associatedText, int executionCount) {
        // false marks the annotation as not persistent; a status of 2 or -1 gives
        // PARTIAL_COVERAGE.
        super(getAnnotationID(status), false, associatedText);
        this.executionCount = executionCount;
        position = new Position (offset, length);
    }

    public Position getPosition() {
        return position;
    }
    
    // status 0 maps to full coverage, 1 to no coverage, anything else to partial coverage
    private static String getAnnotationID(int status){
        if(status == 0){
            return FULL_COVERAGE;
        }else if(status == 1){
            return NO_COVERAGE;
        }else{
            return PARTIAL_COVERAGE;
        }
    }
    
    @Override
    public String getText() { 
        // Returns the prefix plus the count, such as 3, instead of the associated text passed to
        // the constructor.
        return (Messages.get("ui.SourceView.2") + String.valueOf(executionCount)); //$NON-NLS-1$
    }
}
