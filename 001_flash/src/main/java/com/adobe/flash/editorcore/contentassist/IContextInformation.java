package com.adobe.flash.editorcore.contentassist;

public interface IContextInformation
{
	/**
	 * 
	 * @return the string that will be displayed to identify what context information
	 * 		is being used, such as Method signature
	 */
	public String getContextDisplayString();
	
	/**
	 * 
	 * @return the string that will be displayed describing the information such as:
	 * 		function getFoo   Gets the value of foo.
	 */
	public String getInformationDisplayString();
	
	/**
	 * Redeclared so implementers define value equality for context information.
	 */
	public boolean equals(Object value);
}
