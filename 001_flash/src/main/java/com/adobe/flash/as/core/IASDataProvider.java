package com.adobe.flash.as.core;

import com.adobe.flexbuilder.codemodel.tree.ASOffsetInformation;

/**
 * Interface for a provider providing internal structures of an ActionScript source file
 */
public interface IASDataProvider
{
    /**
     * Finds the definition associated with the passed offset.
     *
     * @param offset int
     * @return ASOffsetInformation
     */
    public ASOffsetInformation getOffsetInformation(int offset);
    
    
    /**
     * Finds the definition associated with the passed range.
     *
     * @param offset int
     * @param length int
     * @return ASOffsetInformation
     */
    public ASOffsetInformation getOffsetInformation(int offset, int length);
}
