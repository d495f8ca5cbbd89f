package com.adobe.flash.profiler.util;

import java.util.Comparator;

/**
 * Comparator interface for the table.
 *
 */
public interface IRowDataComparator extends Comparator<Object> 
{
    /**
     * Indicates whether the rows being compared are identical.
     * <p>
     * This methods allows the comparator to define identity different than equality.
     * </p>
     */
    public boolean isIdentical(boolean[] restore, int compare);
}
