package com.adobe.flash.codecoverage.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes the known definitions that start with what has been typed.
 */
public class DefinitionProposalProvider implements IContentProposalProvider
{
	private final String[] proposals;

	public DefinitionProposalProvider(String[] proposals)
	{
		// A null list gives no proposals rather than failing on every keystroke.
		this.proposals = (proposals != null) ? proposals : new String[0];
	}

	public IContentProposal[] getProposals(String contents, int position)
	{
		// Only the text before the cursor is the prefix. An empty prefix matches every proposal.
		String prefix = contents.substring(0, position);
		List<IContentProposal> result = new ArrayList<IContentProposal>();
		for (String proposal : proposals)
		{
			if (proposal.startsWith(prefix))
				// the adapter inserts the content at the cursor: only the part not typed yet
				result.add(new ContentProposal(proposal.substring(prefix.length()), proposal, null));
		}
		return result.toArray(new IContentProposal[result.size()]);
	}

	public char[] getActivationCharacters()
	{
		// Typing a letter, a dot or an asterisk opens the proposals.
		return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.*".toCharArray(); //$NON-NLS-1$
	}
}
