package com.adobe.flash.as.core.document.internal;

import com.adobe.flash.as.core.document.IASModel;
import com.adobe.flash.as.core.document.InsertLocation;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.tree.ASOffsetInformation;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.codemodel.tree.IImportNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

/**
 * Implementation of ILocationProcessor for determining insertion locations
 * of imports.
 * 
 */
public class ImportLocationProcessor extends BaseInsertLocationProcessor
{

	/**
	 * Compute the location at which an import should be inserted.
	 * 
	 * @return the insertion location, or null if the model is not a
	 * BaseASModel
	 */
	public InsertLocation getInsertLocation(IASModel model, int caretRelativePosition)
	{
		IASNode baseNode = model.getBaseFileNode();
		
		if (model instanceof BaseASModel)
		{
			return computeImportLocation((BaseASModel)model, caretRelativePosition, baseNode);
		}
		else
		{
			return null;
		}
	}	
	
	/**
	 * This is the main method for finding the location to insert an import.
	 * 
	 * @param baseNode The root of the syntax tree.
	 * @param cursorOffset The current position within the document that the
	 * insert import request is relative to.
	 * 
	 * @return An InsertImportLocation object that contains the offset to insert
	 * the import at and other helpful values for building the code.
	 */
	private InsertImportLocation computeImportLocation(BaseASModel model, int cursorOffset, IASNode baseNode)
	{
		ASOffsetInformation info = new ASOffsetInformation(cursorOffset, baseNode);
		IScopedNode scope = (IScopedNode)info.getContainingNodeOfType(IScopedNode.class);
		
		int importLoc = -1;
		String baseIndent = ""; //$NON-NLS-1$
		boolean needsLeadingNewline = false;
		boolean needsSecondNewline = false;
		
		// Walk up the enclosing scopes until a package contents scope or the
		// file scope is reached, and insert after the last import found there.
		String indentString = "\t"; //$NON-NLS-1$
		
		while (scope != null)
		{
			try
			{
				if (isPackageContentsNode(scope))
				{
					// find the last import in the package
					IImportNode lastFoundImport = (IImportNode)findLastChildOfTypeInBlock(scope, cursorOffset, IImportNode.class);
					if (lastFoundImport != null)
					{
						importLoc = lastFoundImport.getEnd() + 1;
						// The +1 steps past the last import's end before moving to the following
						// line.
						importLoc = model.findStartOfNextLineIfAllWhitespaceBetween(importLoc);
						baseIndent = model.getLineWhitespace(lastFoundImport.getStart());
					}
					else
					{
						importLoc = scope.getStart();
						importLoc = model.findStartOfNextLineIfAllWhitespaceBetween(importLoc);
						// With no imports yet, one tab deeper than the package scope's own line.
						baseIndent = model.getLineWhitespace(scope.getStart()) + indentString;
					}
					break;
				}
				else if (scope instanceof IFileNode)
				{
					// Global file scope
					// find the last import in the file
					IImportNode lastFoundImport = (IImportNode)findLastChildOfTypeInBlock(scope, cursorOffset, IImportNode.class);
					if (lastFoundImport != null)
					{
						// File-level imports use a different placement helper than the package
						// branch.
						importLoc = model.findNextLineToInsertCode(lastFoundImport.getEnd());
						baseIndent = model.getLineWhitespace(lastFoundImport.getStart());
					}
					else
					{
						// find the last package in the file
						IPackage lastFoundPackage = (IPackage)findLastChildOfTypeInBlock(scope, cursorOffset, IPackage.class);
						if (lastFoundPackage != null)
						{
							importLoc = lastFoundPackage.getEnd() + 1;
							importLoc = model.findStartOfNextLineIfAllWhitespaceBetween(importLoc);
							baseIndent = model.getLineWhitespace(lastFoundPackage.getStart());
						}
						else
						{
							importLoc = scope.getStart();
							importLoc = model.findStartOfNextLineIfAllWhitespaceBetween(importLoc);
							baseIndent = model.getLineWhitespace(scope.getStart());
						}
					}
					break;
				}
			}
			catch (Exception e)
			{
			}

			// Any exception in the branches above is swallowed and the walk moves on to the
			// enclosing scope.
			scope = (IScopedNode)scope.getAncestorOfType(IScopedNode.class);
		}

		try
		{
			// If no scope matched, importLoc is still -1 here; a failure in these calls keeps both
			// flags false.
			needsLeadingNewline = model.getColumnForOffset(importLoc) != 0;
			// The offset did not move, meaning text follows on the same line, so an extra newline
			// keeps the import on its own line.
			if (model.findStartOfNextLineIfAllWhitespaceBetween(importLoc) == importLoc)
				needsSecondNewline = true;
		}
		catch (Exception e) {}

		// The offset can be -1 when no package or file scope was reached.
		return new InsertImportLocation(importLoc, baseIndent, needsLeadingNewline, needsSecondNewline);
	}

}
