/*
 * Lets the inherited BaseASModel logic ask line and offset questions of a fixed text buffer tied
 * to a file path. Every line query scans fBuffer for the getDelimiter string, so one-character and
 * two-character delimiters both work. getLineInformation counts delimiters to find where a line
 * starts, then getLineInformationOfOffset finds that line's bounds. Only the constructor sets the
 * buffer, so the answers describe the text as it was passed in.
 */
package com.adobe.flash.codemodel.authoring.view;

import com.adobe.flash.as.core.document.IImportElement;
import com.adobe.flash.as.core.document.ILocationProcessor;
import com.adobe.flash.as.core.document.internal.BaseASModel;
import com.adobe.flash.as.core.document.internal.ImportElement;
import com.adobe.flash.as.core.document.internal.ImportLocationProcessor;
import com.adobe.flash.codemodel.authoring.project.FlashProjectManager;
import com.adobe.flash.editorcore.inserters.AutoInsertData;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecificationListener;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class DocumentInfo extends BaseASModel
{
	private IPath fPath;
	private String fBuffer;
	
	private LineInfo fSelectedRange;
	
	//--------------------------------------------------------------------------
	//
	//  Constructor
	//
	//--------------------------------------------------------------------------
	
	public DocumentInfo(String path, String buffer)
	{
		fPath = new Path(path);
		fBuffer = buffer;
	}
	
	//--------------------------------------------------------------------------
	//
	//  Public Methods
	//
	//--------------------------------------------------------------------------
		
	public IPath getPath()
	{
		return fPath;
	}
	
	public IProject getProject()
	{
		return FlashProjectManager.getManager().getProject(fPath);
	}
	
	
	public IASNode getBaseFileNode()
	{
		IProject p = getProject();
		// Without a project there is no file node to search for, so null is returned.
		if(p != null)
		{
			IASNode node = p.findFileNodeInProject(fPath);
			return node;
		}
		return null;
	}
	
	//--------------------------------------------------------------------------
	//
	//  From Base AS Model
	//
	//--------------------------------------------------------------------------
	
	@Override
	public int findNextLineToInsertCode(int offset)
	{
		String newlineStr = getDelimiter();
		
		// A null or empty buffer has no delimiter to find, so the offset is returned unchanged.
		if( fBuffer != null && fBuffer.length() != 0 )
		{
			int newlineOffset = fBuffer.indexOf(newlineStr, offset);
			if( newlineOffset != -1 )
			{
				// The result is the first offset past the delimiter, the start of the next line;
				// for "ab\ncd" and offset 1 the delimiter is at 2, giving 3.
				return newlineOffset + newlineStr.length();
			}
		}
		
		return offset;
	}
	
	/**
	 * Returns the start and length of the line holding offset, delimiter excluded; with
	 * "ab\ncd\nef" and offset 4, lastIndexOf gives 2 and indexOf gives 5, so the result is start
	 * 3, length 2. Needs a non-null buffer.
	 */
	@Override
	public LineInfo getLineInformationOfOffset(int offset)
	{
		String newlineStr = getDelimiter();
		
		int leftOffset = fBuffer.lastIndexOf(newlineStr, offset);
		int rightOffset = fBuffer.indexOf(newlineStr, offset);
		
		// Offset sits between the two characters of a two-character delimiter,
		// so treat it as the end of the line before it.
		if (newlineStr.length() == 2 && (leftOffset + 1) == offset)
		{
			rightOffset = leftOffset;
			offset--;
		}
		
		if (leftOffset == offset) // offset sits at the start of a delimiter
		{
			// An offset on a delimiter belongs to the line before it, so the search runs again
			// from one character earlier; offset 2 in "ab\ncd" gives start 0, length 2.
			leftOffset = fBuffer.lastIndexOf(newlineStr, offset - 1);
		}
		
		if(leftOffset == -1)
			leftOffset = 0; //start
		else
			leftOffset += newlineStr.length();
		
		// No delimiter after offset means the line runs to the end of the buffer.
		if(rightOffset == -1)
		{
			rightOffset = fBuffer.length();
		}
				
		return new LineInfo(leftOffset, rightOffset - leftOffset);
	}
	
	/**
	 * Returns the zero-based line number of offset by counting delimiters that start before it; an
	 * offset on a delimiter stays on the line that delimiter ends, and offsets of zero or less
	 * give 0.
	 */
	@Override
	protected int getLineOfOffset(int offset)
	{
		String newlineStr = getDelimiter();
		int lineCount = 0;
		
		int index = 0;
		
		if( offset > 0)
		{
			while(index != -1)
			{
				index = fBuffer.indexOf(newlineStr, index);
				
				// With "ab\ncd\nef" and offset 4, the delimiter at 2 is passed and counted, while
				// the next one at 5 is not before 4, so 1 is returned.
				if(offset <= index || index == -1)
					return lineCount;
				
				lineCount++;
				
				index += newlineStr.length();		
			}
		}
		
		return lineCount;
	}
	
	@Override
	public LineInfo getLineInformation(int line)
	{
		String newlineStr = getDelimiter();
		int lineCount = 0;
		
		int index = 0;
		
		
		if( line > 0 )
		{
			while(index != -1 && lineCount != line)
			{
				index = fBuffer.indexOf(newlineStr, index);
				
				if(index != -1)
				{
					lineCount++;
				
					index += newlineStr.length();
				}
			}
		}
		
		return getLineInformationOfOffset(index);
	}
	
	@Override
	public int getLineOffset(int line)
	{
		return 0;
	}

	//--------------------------------------------------------------------------
	//
	//  Internal Methods
	//
	//--------------------------------------------------------------------------
	
	public void setSelectedRange(String name, int offset)
	{
		// The range spans the name plus one more character: name "foo" at offset 10 gives start
		// 10, length 4.
		int length = name.length() + 1;
		
		fSelectedRange = new LineInfo(offset, length);
	}
	
	public LineInfo getSelectedRange()
	{
		return fSelectedRange;
	}
	
	
	//--------------------------------------------------------------------------
	//
	//  From IDocument Replacement Methods
	//
	//--------------------------------------------------------------------------
	
	public String get(int offset, int length)
	{
		return fBuffer.substring(offset, offset + length);
	}

	public char getChar(int offset)
	{
		return fBuffer.charAt(offset);
	}

	public int getLength()
	{
		return fBuffer.length();
	}
	
	@Override
	protected ILocationProcessor getImportLocator()
	{
		return new ImportLocationProcessor();
	}

	public IImportElement createImportElement()
	{
		return new ImportElement();
	}
	
	@Override
	public AutoInsertData insertImport(String nameToUse, int offset)
	{
		return super.insertImport(nameToUse, offset);
	}
	
	public void addDocumentListener(IDocumentSpecificationListener listener)
	{
		//TODO Support Modifications in Code Model
	}

	public void removeDocumentListener(IDocumentSpecificationListener listener)
	{
		//TODO Support Modifications in Code Model
	}

	public String get()
	{
		return fBuffer;
	}

	public void close()
	{
		//TODO Support Modifications in Code Model
	}
	
	
}
