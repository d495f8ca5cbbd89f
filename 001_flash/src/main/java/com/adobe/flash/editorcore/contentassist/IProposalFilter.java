package com.adobe.flash.editorcore.contentassist;

/**
 * 
 * Filter for IFlexCompletionProposals.
 */
public interface IProposalFilter
{
	/**
	 * 
	 * @param completionProposal Proposal to test.
	 * @return true => accept proposal, 
	 *         false => reject proposal.
	 */
	public boolean accept(IFlexCompletionProposal completionProposal);
}
