package com.adobe.flash.editorcore.contentassist;

/**
 * Implemented alongside the completion processor; the delegate calls these methods on the
 * processor during a session.
 */
public interface IFlexContentAssistProcessorExtension
{
    /**
     * Returns a set of characters which will trigger the add of another set of
     * proposals when inserting a proposal.
     * 
     * @return a string of characters to trigger the add of a fresh set of
     *         completion proposals when inserting a proposal
     */
    public char[] getImplicitCompletionProposalRequeryChars();

    /**
     * Set the state of the proposal before computing completion proposals or
     * context information.  It is the responsibility of the implementer to
     * decide what to do with the state.
     * 
     * @param state
     */
    public void setProposalState(FlexProposalState state);
    
    /**
     * 
     * @return the current proposal state
     */
    public FlexProposalState getProposalState();
}
