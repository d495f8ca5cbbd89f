package com.adobe.flash.as.core.document.internal;

import com.adobe.flash.as.core.document.ILocationProcessor;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IDecoration;
import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

import java.util.regex.Pattern;

/**
 * A class that provides common functionality useful when processing locations
 * for insertion.
 * 
 */
public abstract class BaseInsertLocationProcessor implements ILocationProcessor
{

	/**
	 * A regular expression pattern for finding non-whitespace characters
	 */
	protected final Pattern sSignificantCharPattern = Pattern.compile("[^ \t]");

	/**
	 * Return the first variable or function nested inside an IASNode that
	 * starts later than the caller-provided cursorOffset.
	 * 
	 * Besides plain functions and variables, this also recognizes an
	 * expression node whose parent is a function or variable.
	 * 
	 * This is useful to find the first member contained within a
	 * class/interface. Use it to find the position to insert a new function
	 * or variable or to determine whether the insertion location intersects
	 * with an existing function or variable in the data model.
	 * 
	 * @param iasNode The node to do the lookup in.
	 * @param cursorOffset The offset in document with which to do the lookup.
	 * @return an IASNode representing the nearest function or variable.
	 */
	protected IASNode getNearestFunctionOrVariableNode(IDefinition iasNode, int cursorOffset)
	{
		if (iasNode == null)
		{
			return null;
		}

		// Stays null unless the definition is also a type, so any non-type definition yields null.
		IASNode succeedingNode = null;

		if (iasNode instanceof IType)
		{
			// The cast relies on the type definition also being a tree node.
			succeedingNode = ((IASNode)iasNode).getSucceedingNode(cursorOffset);
		}

		// The start must be strictly after the offset; a node starting at or before it overlaps
		// the cursor and yields null rather than a later sibling.
		if (succeedingNode == null || succeedingNode.getStart() <= cursorOffset)
		{
			return null;
		}
		else if (succeedingNode instanceof IFunction)
		{
			return succeedingNode;
		}
		else if (succeedingNode instanceof IVariable)
		{
			return succeedingNode;
		}
		else if (succeedingNode instanceof IDecoration)
		{
			// there is an annotation preceding a variable or function, so check
			// what follows the annotation
			return getNearestFunctionOrVariableNode(iasNode, succeedingNode.getEnd());
		}
		else if (succeedingNode instanceof IExpressionNode)
		{
			// an expression may belong to a variable or function, so check
			// its parent
			IASNode nextNode = succeedingNode.getParent();
			// A bare expression whose parent is neither a variable nor a function stops the search
			// with null.
			if (nextNode instanceof IVariable || nextNode instanceof IFunction)
			{
				return nextNode;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets the nearest IType node that starts later than the given offset.
	 * 
	 * @param currentNode The node to search within.
	 * @param cursorOffset The offset after which to search.
	 * @return An IType node.
	 */
	protected IType getNearestMemberedNode(IASNode currentNode, int cursorOffset)
	{
		if (currentNode == null)
		{
			return null;
		}

		IASNode succeedingNode = currentNode.getSucceedingNode(cursorOffset);
		// Same strict rule as for members: a node starting at the offset counts as already
		// entered.
		if (succeedingNode == null || succeedingNode.getStart() <= cursorOffset)
		{
			return null;
		}
		else if (succeedingNode instanceof IType)
		{
			return (IType)succeedingNode;
		}
		else if (succeedingNode instanceof IDecoration)
		{
			// there is an annotation preceding the IType, so check what follows
			// the annotation
			return getNearestMemberedNode(currentNode, succeedingNode.getEnd());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Walk the children of a given scope to find the last child of a particular
	 * type before a given cursorOffset.
	 * 
	 * @param scopeNode The scope to search within.
	 * @param cursorOffset The offset to use as the reference point.
	 * @param aType The type to search for.
	 * @return IASNode contained with the scope that is of the given type and
	 * occurs before the cursorOffset.
	 */
	protected IASNode findLastChildOfTypeInBlock(IScopedNode scopeNode, int cursorOffset, Class aType)
	{
		int childCount = scopeNode.getChildCount();
		IASNode child = null;
		// Starting at the last index lets the first loop scan backward and stop at the first child
		// ending before the offset.
		int i = childCount-1;

		for (; i >= 0; --i)
		{
			child = scopeNode.getChild(i);
			// The comparison is strict, so a child ending exactly at the offset is not counted as
			// before it.
			if (child.getEnd() < cursorOffset)
			{
				break;
			}
		}
		// Resumes from the index where the first loop stopped, so only children ending before the
		// offset are tested; if none did, i is -1 and this loop is skipped.
		for (; i >= 0; --i)
		{
			child = scopeNode.getChild(i);
			if (aType.isInstance(child))
			{
				return child;
			}
		}
		// Also the result for an empty scope or when no earlier child matches the type.
		return null;
	}
	
	/**
	 * Returns true if the given IASNode represents the contents of a package.
	 * 
	 * @param node The node to check.
	 * @return true if the given IASNode represents the contents of a package
	 */
	protected boolean isPackageContentsNode(IASNode node)
	{
		// The node must be the package's own scope, not just any child of a package.
		return (node != null && (node.getParent() instanceof IPackage && ((IPackage)node.getParent()).getScope() == node));
	}

}
