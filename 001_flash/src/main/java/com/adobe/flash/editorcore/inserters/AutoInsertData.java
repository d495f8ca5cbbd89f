/*
 * Holds one auto-insert edit: the text to insert, the document offset and length of the range it
 * replaces, and an optional cursor offset. Values come from the constructor or the setters and are
 * read back through the getters.
 */
package com.adobe.flash.editorcore.inserters;

public class AutoInsertData implements IAutoInsertData
{
	private String fText;
	/**
	 * -1 means no cursor offset. hasCursorOffset treats any negative value as unset, so the
	 * no-argument constructor starts without one.
	 */
	private int fCursorPosition = -1;
	private int fOffset;
	private int fLength;

	public AutoInsertData(String text, int cursorOffset, int offset, int length)
	{
		fText = text;
		fCursorPosition = cursorOffset;
		fOffset = offset;
		fLength = length;
	}

	public AutoInsertData()
	{}

	public void setText(String buffer)
	{
		fText = buffer;
	}

	public void setCursorOffset(int offset)
	{
		fCursorPosition = offset;
	}

	public String getText()
	{
		return fText;
	}

	public int getCursorOffset()
	{
		return fCursorPosition;
	}

	public boolean hasCursorOffset()
	{
		return fCursorPosition >= 0 ? true : false;
	}

	public void setOffset(int offset)
	{
		fOffset = offset;
	}

	public int getOffset()
	{
		return fOffset;
	}

	public void setReplaceLength(int length)
	{
		fLength = length;
	}

	public int getReplaceLength()
	{
		return fLength;
	}

	public Object getAdapter(Class adapter)
	{
		// NOT YET IMPLEMENTED
		return null;
	}

	/**
	 * Writes offset, length and cursor on separate lines, followed by the text.
	 */
	@Override
	public String toString()
	{
		String retVal = new String();
		retVal += "Offset: " + fOffset + "\n";
		retVal += "Length: " + fLength + "\n";
		retVal += "Cursor: " + fCursorPosition + "\n";
		retVal += "Text: " + fText;
		return retVal;
	}

}
