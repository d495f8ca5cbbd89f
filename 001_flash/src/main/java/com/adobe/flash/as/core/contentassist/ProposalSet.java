package com.adobe.flash.as.core.contentassist;

import com.adobe.flash.editorcore.contentassist.ICompletionProposal;
import com.adobe.flash.editorcore.matching.CompositeFlexNameMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Collects the proposals that match the typed prefix, once each, and gives them back sorted.
 * Each proposal keeps the id of the matcher that accepted it, which the sorters read.
 */
public class ProposalSet<T extends ActionScriptCompletionProposal>
{
    private final String fPrefix;
    private final Comparator<T> fComparator;
    private final CompositeFlexNameMatcher fMatcher;
    private final List<T> fProposals = new ArrayList<T>();

    public ProposalSet(String prefix, Comparator<T> comparator, CompositeFlexNameMatcher matcher)
    {
        // A null prefix is taken as empty.
        fPrefix = prefix == null ? "" : prefix;
        fComparator = comparator;
        fMatcher = matcher;
    }

    /**
     * Keeps the proposal if the matcher accepts its display string and no proposal shown the
     * same way is kept already.
     */
    public void add(T proposal)
    {
        // Set again on every add, because the matcher is handed in from outside; the false flag
        // makes matching ignore case.
        fMatcher.setFilter(fPrefix, false);
        if (!fMatcher.matches(proposal.getDisplayString()))
            return;
        // Set before the duplicate check, so a proposal dropped as a duplicate still carries the
        // id.
        proposal.setMatcherId(fMatcher.getId());
        // Linear scan, so adding n proposals costs O(n²) comparisons; the first proposal added
        // wins.
        for (T kept : fProposals)
        {
            if (kept.getDecoratedDisplayString().equals(proposal.getDecoratedDisplayString()))
                return;
        }
        fProposals.add(proposal);
    }

    /**
     * The proposals in the comparator's order. An insertion sort, stable, and safe with
     * comparators that are not strictly consistent.
     */
    public ICompletionProposal[] toArray()
    {
        List<T> sorted = new ArrayList<T>(fProposals.size());
        for (T proposal : fProposals)
        {
            int i = sorted.size();
            // Steps back only past strictly greater entries, so equal ones keep their add order:
            // adding A, B, A2 with A equal to A2 gives A, A2, B.
            while (i > 0 && fComparator.compare(sorted.get(i - 1), proposal) > 0)
                i--;
            sorted.add(i, proposal);
        }
        return sorted.toArray(new ICompletionProposal[sorted.size()]);
    }
}
