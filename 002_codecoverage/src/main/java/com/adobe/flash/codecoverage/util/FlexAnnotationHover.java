/*
 * Limits hover text to annotations whose type is full coverage or no coverage, so partial coverage
 * and every other type get no hover.
 */
package com.adobe.flash.codecoverage.util;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.DefaultAnnotationHover;

public class FlexAnnotationHover extends DefaultAnnotationHover {
    
    @Override
    protected boolean isIncluded(Annotation annotation) {
        if(annotation.getType().equals(FlexCoverageAnnotation.FULL_COVERAGE) || annotation.getType().equals(FlexCoverageAnnotation.NO_COVERAGE)) 
            return true;

        return false;
    }
}
