/*
 * Completion proposal the content assist delegate tracks as its active or inserted proposal.
 */
package com.adobe.flash.editorcore.contentassist;

public interface IFlexCompletionProposal extends ICompletionProposal
{
	public void connect(FlexContentAssistDelegate flexContentAssistDelegate);
	public void disconnect(FlexContentAssistDelegate flexContentAssistDelegate);
	
	/**
	 * Its length sets how many characters before the cursor the delegate reads as typed text.
	 */
	public String getName();
	
	public void setIsCaseSensitive(boolean isCaseSensitive);

	public String getReplacementString();
}
