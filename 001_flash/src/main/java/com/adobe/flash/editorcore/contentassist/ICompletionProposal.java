package com.adobe.flash.editorcore.contentassist;

/**
 * Display and replacement strings may differ; the delegate compares typed text against the display
 * string.
 */
public interface ICompletionProposal
{
	/**
	 * 
	 * @return
	 * 		The string that will be inserted into the document when the user chooses
	 * 		to insert this proposal.
	 */
	public String getReplacementString();
	
	/**
	 * 
	 * @return
	 * 		The string that will be displayed in the completion proposal window.
	 */
	public String getDisplayString();
}
