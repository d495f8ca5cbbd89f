/*
 * Keeps a start offset and a length, both fixed by the constructor since no setter exists;
 * DocumentInfo uses it for a line's bounds, delimiter excluded, and for a selected range.
 */
package com.adobe.flash.codemodel.authoring.view;

public class LineInfo
{
	private int fStartOffset = 0;
	private int fLength = 0;
	
	//--------------------------------------------------------------------------
	//
	//  Constructor
	//
	//--------------------------------------------------------------------------
	
	public LineInfo(int offset, int length)
	{
		fStartOffset =  offset;
		fLength = length;
	}
	
	//--------------------------------------------------------------------------
	//
	//  Public Methods
	//
	//--------------------------------------------------------------------------
	
	public int getOffset()
	{
		return fStartOffset;
	}
	
	public int getLength()
	{
		return fLength; 
	}
}
