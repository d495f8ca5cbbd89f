package com.adobe.flash.editorcore.contentassist;

import com.adobe.flash.as.core.contentassist.ActionScriptCompletionProcessor;
import com.adobe.flash.codemodel.authoring.view.DocumentInfo;
import com.adobe.flash.codemodel.authoring.view.DocumentView;
import com.adobe.flash.editorcore.contentassist.FlexProposalState.FlexProposalStatus;

/**
 * The main glue between the {@link ActionScriptCompletionProcessor} and 
 * individual {@link DocumentView} instances.  Maintains state about the active proposal,
 * decides when to requery, and delegates to the processor for actual context info or
 * completion proposals.
 */
public class FlexContentAssistDelegate
{
	/**
	 * Every call on fProcessor outside the null-checked helpers assumes it was set; the empty
	 * constructor leaves it null until setCurrentProcessor is called.
	 */
	private ActionScriptCompletionProcessor fProcessor;
	/**
	 * Captured only when a processor is set, so a later change of the processor's view is not seen
	 * until setCurrentProcessor runs again.
	 */
	private DocumentView fActiveView;
	private String fTypedString = null;
	private IFlexCompletionProposal fInsertedProposal;
	private String fInsertedText;
	private int fInsertionOffset;
	private ICompletionProposal[] fActiveProposals;
	private IFlexCompletionProposal fActiveProposal;
	private FlexProposalState fState;
    private boolean fSessionActive = false;
    
	/**
	 * Empty constructor: use {@link #setCurrentProcessor(ActionScriptCompletionProcessor)}
	 * to set the active processor.
	 */
	public FlexContentAssistDelegate() {}
	
	public FlexContentAssistDelegate(ActionScriptCompletionProcessor processor)
	{
		setCurrentProcessor(processor);
	}

	/**
	 * Set the active processor.
	 * 
	 * @param processor
	 */
	public void setCurrentProcessor(ActionScriptCompletionProcessor processor)
	{
		fProcessor = processor;
		if (fProcessor != null)
		{
			// A null processor leaves the previous view in place rather than clearing it.
			fActiveView = fProcessor.getActiveView();
		}
	}
	
	/**
	 * 
	 * @return the current document info, might be null.  Does not throw.
	 */
	public DocumentInfo getDocumentInfo()
	{
		if (fActiveView != null)
			return fActiveView.getInfo();
		else
			return null;
	}
	
	/**
	 * Cache the active proposals
	 * 
	 * @param proposals
	 */
	public void cacheProposals(ICompletionProposal[] proposals)
	{
		fActiveProposals = proposals;
	}
	
	/**
	 * 
	 * @param index
	 * @return proposal based on the index; null if the cacheProposals(ICompletionProposal[] proposals) method 
	 * is not called or no proposals were cached.
	 */
	public ICompletionProposal getActiveProposal(int index)
	{
		if(fActiveProposals == null)
		{
			return null;
		}
		if(fActiveProposals.length == 0)
		{
			return null;
		}
		// No bounds check: an index outside the cached array throws
		// ArrayIndexOutOfBoundsException.
		return fActiveProposals[index];
	}

	/**
	 * Set the current active proposal.
	 * 
	 * @param currentProposal
	 */
	public void setCurrentProposal(IFlexCompletionProposal currentProposal)
	{
		fActiveProposal = currentProposal;
		// Choosing a new proposal drops any earlier insertion, so requery and canRequery return
		// null or false until proposalInserted is called again.
		fInsertedProposal = null;
	}
	
	/**
	 * Call this function before the editor calls the 
	 * ActionScriptCompletionProcessor's function with the same name.
	 */
	public void assistSessionEnded()
	{	  
	  // postProcess must run while fSessionActive is still true, because it returns early
	  // otherwise; swapping these two lines would skip it.
	  postProcess();
	  fSessionActive = false;
	}
	
	/**
	 * Call this function before the editor calls the 
	 * ActionScriptCompletionProcessor's function with the same name.
	 * 
	 * @param isExplicitRequest
	 * @param isProposalPopupActive
	 */
	public void assistSessionStarted(boolean isExplicitRequest, boolean isProposalPopupActive)
	{
		// It's important that we call reset() before we start tracking input, so any info we get from there doesn't
		// get wiped out.
		reset();
		
		// Keep track of whether the completion session (i.e. popup and/or context information window) is active.  
		// This is different from the popup window being active, if the session is auto-cancelled for any reason.
		fSessionActive = true;
		
		// A state left by a requery is kept, so the session reports the requery status instead of
		// TRIGGER_CHAR or EXPLICIT; postProcess clears fState when the session ends.
		if (fState == null)
		{
			FlexProposalStatus status = FlexProposalStatus.TRIGGER_CHAR;
			if (isExplicitRequest)
				status = FlexProposalStatus.EXPLICIT;
			
			fState = new FlexProposalState(status, isProposalPopupActive, '\0');
		}

		fState.setIsWindowOpen(isProposalPopupActive);

		fProcessor.setProposalState(fState);
	}
	
	/**
	 * Reuses the current state without resetting; fState may be null here if no session has
	 * started since the last postProcess.
	 */
	public void assistSessionRestarted()
	{
		fProcessor.setProposalState(fState);
	}
	
	/**
	 * 
	 * @return the first context information, or null if there isn't one.
	 */
	public IContextInformation getContextInformation()
	{
		// Context information is only offered when no requery would produce proposals, so the two
		// windows do not compete.
		if (canRequery() == false)
		{
			IContextInformation[] contextInfo = fProcessor.computeContextInformation(getDocumentInfo().getSelectedRange().getOffset());
			if (contextInfo != null && contextInfo.length > 0)
			{
				return contextInfo[0];
			}
		}
		
		return null;
	}
	
	/**
	 * Records the text typed over the range the update changed, widened or narrowed to the length
	 * of the active proposal's name.
	 */
	public void trackInput(int positionBeforeUpdate, int positionAfterUpdate)
	{
		if (fActiveProposal != null)
		{
			DocumentInfo docInfo = getDocumentInfo();
			String replacementString = fActiveProposal.getName();
			
			if (replacementString != null && replacementString.length() > 0 && docInfo != null)
			{
				try
				{
					String typed =  docInfo.get(positionBeforeUpdate, positionAfterUpdate - positionBeforeUpdate);
					if (typed.length() != replacementString.length())
					{
						// Example: name "length", 2 chars typed between 10 and 12, adjust is 4, so
						// the text from 6 to 12 is read. A negative adjust shortens the read
						// instead.
						int adjust = replacementString.length() - typed.length();
						typed =  docInfo.get(positionBeforeUpdate - adjust, positionAfterUpdate - (positionBeforeUpdate - adjust));
					}
					// Any bad range throws and is ignored, leaving fTypedString unchanged.
					fTypedString = typed;
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Call this function after the user has inserted the replacement string into the
	 * document.
	 */
	public void proposalInserted(IFlexCompletionProposal proposal, String replacementString, int offset)
	{
		fInsertionOffset = offset;
		fInsertedText = replacementString;
		fInsertedProposal = proposal;
		fActiveProposal = null;
	}
	
	/**
	 * Call to decide whether to requery the document for more completion proposals.
	 */
	public ICompletionProposal[] requery()
	{
		// Only the last inserted character decides a requery; auto-activation characters take
		// precedence over implicit requery characters.
		if (fInsertedProposal != null && fInsertedText != null && fInsertedText.length() > 0)
		{
			char lastChar = fInsertedText.charAt(fInsertedText.length() - 1);
			if (isAutoActivationChar(fActiveView, fInsertionOffset, lastChar))
			{
				reset();
				return showRequeryProposals(FlexProposalStatus.EXPLICIT_REQUERY, lastChar);
			}
			else if (isImplicitRequeryChar(fActiveView, fInsertionOffset, lastChar))
			{
				reset();
				return showRequeryProposals(FlexProposalStatus.IMPLICIT_REQUERY, lastChar);
			}
		}
		
		return null;
	}
	
	private boolean isImplicitRequeryChar(DocumentView activeView, int offset, char c)
	{
		char[] requeryCharacters; 
		if (fProcessor != null)
		{
			requeryCharacters = fProcessor.getImplicitCompletionProposalRequeryChars();
			
			// Unlike the other lookups, a null array from the processor is not checked here.
			for (int i = 0; i < requeryCharacters.length; i++)
			{
				if (requeryCharacters[i] == c)
				{
					return true;
				}
			}
			
			return false;
		}
		else
			return false;
	}

	private boolean isAutoActivationChar(DocumentView activeView, int offset, char c)
	{
		char[] activationCharacters;
		if (fProcessor != null)
		{
			activationCharacters = fProcessor.getCompletionProposalAutoActivationCharacters();
			if (activationCharacters != null)
			{
				for (int i = 0; i < activationCharacters.length; i++)
				{
					if (activationCharacters[i] == c)
					{
						return true;
					}
				}

				return false;
			}
			else
				return false;
		}
		else
			return false;
	}
	

	private boolean isContextInformationActiationChar(DocumentView activeView, int offset, char c)
	{
		char[] activationCharacters;
		if (fProcessor != null)
		{
			activationCharacters = fProcessor.getContextInformationAutoActivationCharacters();
			if (activationCharacters != null)
			{
				for (int i = 0; i < activationCharacters.length; i++)
				{
					if (activationCharacters[i] == c)
					{
						return true;
					}
				}

				return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	private boolean willHaveProposals(FlexProposalState state)
	{
		// Throws NullPointerException when there is no active view, since getDocumentInfo then
		// returns null.
		int offset = getDocumentInfo().getSelectedRange().getOffset();
		
		boolean hasProposals = false;
		
		if (fProcessor != null && fProcessor instanceof AbstractCachingCompletionProcessor)
		{
			// Leaves the test state set on the processor, so callers that only probe, such as
			// canRequery, change what the processor holds.
			fProcessor.setProposalState(state);
			
			if (fProcessor.hasCompletionProposals(offset))
				hasProposals = true;
		}
		
		return hasProposals;
	}

	private ICompletionProposal[] showRequeryProposals(FlexProposalStatus status, char triggerCharacter)
	{
		int offset = getDocumentInfo().getSelectedRange().getOffset();
		
		// The new state is kept even when no proposals follow, and it stays until postProcess
		// clears it.
		fState = new FlexProposalState(status, false, triggerCharacter);
		
		if (willHaveProposals(fState))
		{
			if (fProcessor != null && fProcessor instanceof AbstractCachingCompletionProcessor)
			{
				fProcessor.setProposalState(fState);
				return fProcessor.computeCompletionProposals(offset);
			}
		}
		
		return null;
	}
	
	/**
	 * Reset session state.
	 */
	public void reset()
	{
		fInsertedText = null;
		fInsertedProposal = null;
		fTypedString = null;
	}

	/**
	 * Call this function before showing the proposal window again. 
	 */
	public void postProcess()
	{
		try
		{
		    // Only runs within a session; the finally block still clears fState on this early
		    // return.
		    if (!fSessionActive)
		    	return;
	
			boolean postProcessed = false;
			
			// A typed string equal to the proposal's display string means the user typed the whole
			// proposal, so the character before the caret decides the requery.
			if (fActiveProposal != null && postProcessed == false && fTypedString != null
					&& fActiveProposal.getDisplayString().compareTo(fTypedString) == 0)
			{
				try
				{
					char lastChar = getDocumentInfo().getChar(getDocumentInfo().getSelectedRange().getOffset() - 1);
					
					if (isAutoActivationChar(fActiveView, getDocumentInfo().getSelectedRange().getOffset(), lastChar))
					{
						reset();
						showRequeryProposals(FlexProposalStatus.EXPLICIT_REQUERY, lastChar);
						postProcessed = true;
					}
					else if (isImplicitRequeryChar(fActiveView, getDocumentInfo().getSelectedRange().getOffset(), lastChar))
					{
						reset();
						showRequeryProposals(FlexProposalStatus.IMPLICIT_REQUERY, lastChar);
						postProcessed = true;
					}
					else
						reset();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				try
				{
					// Otherwise a requery needs the last typed character to be an auto-activation
					// character and the character before the caret to be an implicit requery
					// character.
					if (postProcessed == false && fTypedString != null && fTypedString.length() > 0)
					{
						String lastChar = fTypedString.substring(fTypedString.length() - 1);
						
						if (isAutoActivationChar(fActiveView, getDocumentInfo().getSelectedRange().getOffset(), lastChar.charAt(0)))
						{
							char theLastChar = getDocumentInfo().getChar(getDocumentInfo().getSelectedRange().getOffset() - 1);
							
							if (isImplicitRequeryChar(fActiveView, getDocumentInfo().getSelectedRange().getOffset(), theLastChar))
							{
								reset();
								showRequeryProposals(FlexProposalStatus.IMPLICIT_REQUERY, theLastChar);
								
								postProcessed = true;
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			
			if (postProcessed == false)
			{
				try
				{
					char c = getDocumentInfo().getChar(getDocumentInfo().getSelectedRange().getOffset() - 1);
					
					// The result is discarded; only the lookup runs.
					isContextInformationActiationChar(fActiveView, getDocumentInfo().getSelectedRange().getOffset(), c);
				}
				catch (Exception e)
				{
				}
			}
		}
		finally
		{
			// Clearing here makes the next assistSessionStarted build a fresh state from its
			// arguments.
			fState = null;
		}
	}
	
	/**
	 * Asks the processor whether a requery would produce proposals, without changing the
	 * delegate's own state.
	 */
	public boolean canRequery()
	{
		if (fInsertedProposal != null && fInsertedText != null && fInsertedText.length() > 0)
		{
			char lastChar = fInsertedText.charAt(fInsertedText.length() - 1);
			if (isAutoActivationChar(fActiveView, fInsertionOffset, lastChar))
			{
				FlexProposalState testState = new FlexProposalState(FlexProposalStatus.EXPLICIT_REQUERY, false, lastChar);
				return willHaveProposals(testState); 
			}
			else if (isImplicitRequeryChar(fActiveView, fInsertionOffset, lastChar))
			{
				FlexProposalState testState = new FlexProposalState(FlexProposalStatus.IMPLICIT_REQUERY, false, lastChar);
				return willHaveProposals(testState);
			}
		}
		
		return false;
	}
}
