package com.adobe.flash.profiler.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes the known definitions (such as "flash.display.*") that start with the text typed so
 * far in a filter field.
 */
class DefinitionProposalProvider implements IContentProposalProvider
{
	private final String[] proposals;

	DefinitionProposalProvider(String[] proposals) {
		this.proposals = proposals;
	}

	public IContentProposal[] getProposals(String contents, int position) {
		String prefix = contents.substring(0, position);
		List<IContentProposal> result = new ArrayList<IContentProposal>();
		if (proposals != null) {
			for (String proposal : proposals) {
				if (proposal.startsWith(prefix)) {
					result.add(new ContentProposal(proposal));
				}
			}
		}
		return result.toArray(new IContentProposal[result.size()]);
	}

	/** The proposals pop up while a definition name is typed. */
	char[] getActivationCharacters() {
		return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_$.".toCharArray(); //$NON-NLS-1$
	}
}
