package com.adobe.flash.editorcore.contentassist;

/**
 * An object to keep track of instances in the lifecycle of
 * a set of completion proposals.
 */
public class FlexProposalState
{
	/**
	 * EXPLICIT_REQUERY and IMPLICIT_REQUERY are set only by the delegate after an insertion;
	 * EXPLICIT and TRIGGER_CHAR come from a session start.
	 */
	public enum FlexProposalStatus 
    { 
		EXPLICIT_REQUERY,	// After a session ends we might decide to recompute proposals immediately
		EXPLICIT,			// A user explicitly requested the proposal
		TRIGGER_CHAR,		// A user triggered the proposal by typing a trigger character
		UNKNOWN,			// The original source is unknown
		IMPLICIT_REQUERY	// After a session ends, an implicit requery character triggered new proposals
		;	
    }
	
	private FlexProposalStatus fStatus;
	private boolean fWindowOpen;
	/**
	 * '\0' marks no trigger character.
	 */
	private char fChar;
	
	/**
	 * An optional state that contains no useful information.  Can be used if you have no state
	 * you want to track, but does not have to be used.
	 */
	public static final FlexProposalState UNKNOWN_STATE = new FlexProposalState();
	
	/**
	 * Constructor for state.
	 * 
	 * @param status the status of the proposal
	 * @param windowOpen whether this state exists during window open or not
	 * @param triggerChar the trigger character, e.g. '.' for Actionscript
	 */
	public FlexProposalState(FlexProposalStatus status, boolean windowOpen, char triggerChar)
	{
		fStatus = status;
		fWindowOpen = windowOpen;
		fChar = triggerChar;
	}

	/**
	 * Constructor for the unknown state.
	 */
	private FlexProposalState()
	{
		fStatus = FlexProposalStatus.UNKNOWN;
		fWindowOpen = false;
		fChar = '\0';
	}
	
	public boolean isWindowOpen()
	{
		return fWindowOpen;
	}
	
	/**
	 * Package-private so only the delegate updates the window flag on a reused state.
	 */
	void setIsWindowOpen(boolean isOpen)
	{
		fWindowOpen = isOpen;
	}
	
	public FlexProposalStatus getStatus()
	{
		return fStatus;
	}
	
	public char getTriggerChar()
	{
		return fChar;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + fChar;
		result = prime * result + ((fStatus == null) ? 0 : fStatus.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (fWindowOpen ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FlexProposalState other = (FlexProposalState) obj;
		if (fChar != other.fChar)
			return false;
		if (fStatus == null)
		{
			if (other.fStatus != null)
				return false;
		}
		else if (!fStatus.equals(other.fStatus))
			return false;
		if (fWindowOpen != other.fWindowOpen)
			return false;
		return true;
	}

	public boolean isExplicitRequery()
	{
		// Throws NullPointerException if the state was built with a null status, which equals and
		// hashCode allow.
		return fStatus.equals(FlexProposalStatus.EXPLICIT_REQUERY);
	}
	
	public boolean isExplicit()
	{
		return fStatus.equals(FlexProposalStatus.EXPLICIT);
	}
	
	public boolean isTriggerChar()
	{
		return fStatus.equals(FlexProposalStatus.TRIGGER_CHAR);
	}
	
	public boolean isImplicitRequery()
	{
		return fStatus.equals(FlexProposalStatus.IMPLICIT_REQUERY);
	}

	public void setTriggerChar(char theChar)
	{
		fChar = theChar;
	}
}
