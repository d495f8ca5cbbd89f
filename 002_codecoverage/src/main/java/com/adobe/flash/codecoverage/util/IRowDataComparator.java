package com.adobe.flash.codecoverage.util;

import java.util.Comparator;

/**
 * Raw Comparator, so compare receives untyped Objects.
 */
public interface IRowDataComparator extends Comparator{

    /**
     * Comparator that determine if two table rows represents the same data
     *
     */
    public boolean isIdentical(boolean [] items1, int row2);

}
