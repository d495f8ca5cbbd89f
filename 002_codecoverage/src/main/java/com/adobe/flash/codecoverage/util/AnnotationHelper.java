/*
 * Builds an Eclipse annotation model that marks each document line's coverage state from parallel
 * per-line lists. createAnnotations walks the debug list by index, reads the same index from the
 * executed and count lists, and adds one annotation spanning that line's text.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.util.ArrayList;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.AnnotationModel;

public class AnnotationHelper 
{
	private final IDocument document;
	
	private ArrayList executed;
	private ArrayList debug;
	private ArrayList<Integer> lineExecutionCounts;
	
	public AnnotationHelper(IDocument document,ArrayList executed,ArrayList debug, ArrayList lineExecutionCounts)
	{
		this.document = document;
		
		this.executed = executed;
		this.debug = debug;
		this.lineExecutionCounts = lineExecutionCounts;
	}
	
	public AnnotationModel createAnnotations()
	{
		AnnotationModel model = new AnnotationModel();
		try{
			for(int ix = 0;ix < debug.size(); ix ++){
			
				// Status -1 means not debuggable, 1 debuggable but not executed, 0 executed; the
				// executed check runs second and so overrides debug.
				int status = -1;
				
				boolean isDebug = Boolean.parseBoolean((String)debug.get(ix));
				
				//if line is debuggable
				if(isDebug)
					status = 1;
				
				int executionCount = 0;
								
				// Flags are strings parsed case-insensitively, so any value other than "true"
				// counts as false.
				boolean isExecuted = Boolean.parseBoolean((String)executed.get(ix));
				
				//if line is executed, mark it as executed and take its execution count
				if(isExecuted){
					status = 0;
					executionCount = lineExecutionCounts.get(ix);
				}
				
				IRegion region  = document.getLineInformation(ix);
				int docoffset = region.getOffset();
				int doclength = region.getLength();
				
			
				String associatedText = document.get(docoffset, doclength);
				
				FlexCoverageAnnotation ca = new FlexCoverageAnnotation(docoffset, doclength, status, associatedText , executionCount);
				
				model.addAnnotation(ca, ca.getPosition());
			}
			return model;
		}
		catch(BadLocationException ex)
		{
			// A line index past the document's end stops the loop here; annotations added so far
			// are kept and returned.
			GlobalLog.log(null, ex);
		}
		return model;
	}
}
