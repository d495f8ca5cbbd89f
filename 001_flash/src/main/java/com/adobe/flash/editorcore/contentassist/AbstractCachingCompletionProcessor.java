package com.adobe.flash.editorcore.contentassist;

/**
 * 
 * An extension of {@link IFlexContentAssistProcessorExtension} that
 * does minimal caching of computed proposals.
 * 
 *
 */
public abstract class AbstractCachingCompletionProcessor implements IFlexContentAssistProcessorExtension 
{
	
	private CachedProposals fCachedProposals;
	
	private class CachedProposals
	{
		private FlexProposalState fState;
		private int fOffset;
		
		private ICompletionProposal[] fProposals;
		
		public CachedProposals(ICompletionProposal[] proposals, FlexProposalState state, int offset)
		{
			fProposals = proposals;
			fState = state;
			fOffset = offset;
		}
		
		/**
		 * Proposals are reused only when both the offset and the proposal state's status are the
		 * same as when stored.
		 */
		public boolean matches(FlexProposalState state, int offset)
		{
			//Cache is valid only for the same proposal status and offset
			if( (fState.getStatus() ==  state.getStatus()) && offset == fOffset)
				return true;
			return false;
		}
		
		public ICompletionProposal[] getCachedProposals()
		{
			return fProposals;
		}
	}
	
	/**
	 * Clears the currently cached proposals
	 * 
	 */
	protected void clearCache()
	{
		fCachedProposals = null;
	}

	/**
	 * Returns only cached proposals; with no matching cache the result is an empty array, never
	 * null.
	 */
	public ICompletionProposal[] computeCompletionProposals(int offset)
	{
		if(fCachedProposals != null  && fCachedProposals.matches(getProposalState(), offset))
		{	
			return fCachedProposals.getCachedProposals();
		}
		//No usable cache
		return new ICompletionProposal[0];
	}
	
	/**
	 *  Cache the proposals when they are computed
	 */
	public boolean hasCompletionProposals(int offset)
	{
		// Caching happens here, so computeCompletionProposals must be preceded by
		// hasCompletionProposals at the same offset and status to return anything.
		ICompletionProposal[] proposals = computeCompletionProposals(offset);
		if( proposals != null && proposals.length > 0 )
		{
			// Empty results are never cached, so a prior non-empty cache stays in place.
			fCachedProposals = new CachedProposals(proposals, getProposalState(), offset);
			return true;
		}
		return false;
	}
}
