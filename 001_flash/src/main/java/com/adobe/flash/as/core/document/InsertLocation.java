/*
 * Holds a text offset and how many characters from it an insertion replaces; BaseASModel passes
 * both into AutoInsertData.
 */
package com.adobe.flash.as.core.document;

public class InsertLocation
{
    private int fOffset;
    /**
     * Stays zero under the one-argument constructor, so nothing is replaced.
     */
    protected int fReplaceLength = 0;
    
    public InsertLocation( int offset )
    {
        fOffset = offset;
    }
    
    public InsertLocation( int offset, int replaceLength )
    {
    	fOffset = offset;
    	fReplaceLength = replaceLength;
    }
    
    public int getOffset()
    {
        return fOffset;
    }
    
    public void setOffset( int offset )
    {
        fOffset = offset;
    }
    
    public int getReplaceLength()
    {
    	return fReplaceLength;
    }
}
