/*
 * Holds a reference to one DocumentInfo, which setInfo stores and getInfo returns unchanged; the
 * field stays null until setInfo is called and can be replaced at any time.
 */
package com.adobe.flash.codemodel.authoring.view;

public class DocumentView 
{
	private DocumentInfo fDocInfo;
	
	//--------------------------------------------------------------------------
	//
	//  Constructor
	//
	//--------------------------------------------------------------------------
	
	public DocumentView()
	{
		
	}
	
	//--------------------------------------------------------------------------
	//
	//  Public Methods
	//
	//--------------------------------------------------------------------------
	
	public void setInfo(DocumentInfo doc)
	{
		fDocInfo = doc;
	}
	
	public DocumentInfo getInfo()
	{
		return fDocInfo;
	}
}
