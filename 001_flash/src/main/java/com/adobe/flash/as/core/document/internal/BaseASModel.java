package com.adobe.flash.as.core.document.internal;

import com.adobe.flash.as.core.IASDataProvider;
import com.adobe.flash.as.core.document.IASModel;
import com.adobe.flash.as.core.document.IImportElement;
import com.adobe.flash.as.core.document.ILocationProcessor;
import com.adobe.flash.as.core.document.InsertLocation;
import com.adobe.flash.codemodel.authoring.view.LineInfo;
import com.adobe.flash.editorcore.inserters.AutoInsertData;
import com.adobe.flexbuilder.codemodel.common.IImportTarget;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IInterface;
import com.adobe.flexbuilder.codemodel.definitions.IPackage;
import com.adobe.flexbuilder.codemodel.definitions.IScopedDefinition;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.indices.IInterfaceNameIndex;
import com.adobe.flexbuilder.codemodel.indices.IPackageNameIndex;
import com.adobe.flexbuilder.codemodel.indices.IQualifiedNameIndex;
import com.adobe.flexbuilder.codemodel.indices.ISearchIndex;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.scanner.IASToken;
import com.adobe.flexbuilder.codemodel.scanner.ScannerFactory;
import com.adobe.flexbuilder.codemodel.search.CollectorAdapter;
import com.adobe.flexbuilder.codemodel.search.IDefinitionOccurrence;
import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.codemodel.search.SearchFilter;
import com.adobe.flexbuilder.codemodel.tree.ASOffsetInformation;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IComponentScopeNode;
import com.adobe.flexbuilder.codemodel.tree.IExpressionNode;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.codemodel.tree.IIdentifierNode;
import com.adobe.flexbuilder.codemodel.tree.IImportNode;
import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class BaseASModel implements IASModel, IASDataProvider
{
    /**
     * Comparator that also tracks the widest span covered by the scoped imports it has compared,
     * so one sort yields both the order and the region to rewrite.
     */
    public class ImportSorter implements Comparator<IImportNode>
    {
        private int fStart = -1;
        private int fEnd = -1;
    	
		public int compare(IImportNode o1, IImportNode o2)
		{
			// Any import that is not an AS scoped import compares as smaller regardless of
			// argument order, so this ordering is not symmetric for mixed kinds.
			if( o1.getImportKind() != IImportNode.ImportKind.AS_SCOPED_IMPORT )
				return -1;
			if( o2.getImportKind() != IImportNode.ImportKind.AS_SCOPED_IMPORT )
				return -1;
			
			// The first compared node seeds the start unless init already set it.
			if( fStart == -1 )
				fStart = o1.getStart();
			
			if( o1.getStart() != -1 && o1.getStart() < fStart )
			{
				fStart = o1.getStart();
			}
			
			if( o2.getStart() != -1 && 
				o2.getStart() < fStart )
			{
				fStart = o2.getStart();
			}
			
			int e1 = o1.getEnd();
			
			// For wildcard imports the end is pulled back by one before it is compared with the
			// tracked end.
			if( o1.getImportTarget().isWildcard() )
				e1 = e1 - 1;
			
			if( e1 != -1 && e1 > fEnd )
			{
				fEnd = e1;
			}
			
			int e2 = o2.getEnd();
			if( o2.getImportTarget().isWildcard() )
				e2 = e2 - 1;
			
			if( e2 != -1 && e2 > fEnd )
			{
				fEnd = e2;
			}
			
			// Scoped imports are ordered by plain string comparison of their names, so upper case
			// sorts before lower case.
			return o1.getImportName().compareTo( o2.getImportName() );
		}
		
		public int getStart()
		{
			return fStart;
		}
		
		public int getEnd()
		{
			return fEnd;
		}

		/**
		 * Resets the tracked span to a single node before a new sort.
		 */
		public void init(IImportNode node)
		{
			fStart = node.getStart();
			fEnd = node.getEnd();
		}
    }

    public BaseASModel()
    {
    }

    public BaseASModel(String initialContent)
    {
    }
	
    protected abstract ILocationProcessor getImportLocator();
    
    protected abstract int getLineOffset(int lineNo);
    
    protected abstract int getLineOfOffset(int offset);
    
    protected abstract LineInfo getLineInformation(int lineNo);
    
    protected abstract LineInfo getLineInformationOfOffset(int offset);
    
    public abstract int findNextLineToInsertCode(int offset);
    
    protected final static String[]	DELIMITERS= { "\r", "\n", "\r\n" };
	/** Indicates a Win CR LF line delimiter */
	protected static final int CRLF = 2;
	/**
	 * Static and shared by every model; stays null until initDelimiter runs.
	 */
	protected static String fDelimiter;
	protected static final int CR = 0;
	/** Indicates a Unix LF line delimiter */
	protected static final int LF = 1;
	
	/**
	 * Initialize line delimiter with a default value. This value is chosen from the system
	 * property "os.name".
	 */
	public static void initDelimiter() 
	{
		// Mac OS X gets the lone CR and every other system gets CRLF; plain LF is never chosen
		// here.
		String lcOSName= System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		boolean isMac= lcOSName.startsWith("mac os x"); //$NON-NLS-1$
		if (isMac) {
			fDelimiter = DELIMITERS[CR];
		} else {
			fDelimiter = DELIMITERS[CRLF];
		}
	}
	
	public static String getDelimiter()
	{
		return fDelimiter;
	}
    
    public AutoInsertData insertImport( String name, int startOffset )
    {
        return buildInsertImport( name, startOffset, true );
    }

    public AutoInsertData buildInsertImport( String name, int startOffset, boolean doCurrendPackageCheck )
    {
        // The whole lookup runs under the code model's global lock so the tree and indices do not
        // change midway.
        synchronized( CMFactoryInternal.getLockObject() )
        {
            String qname = null;
            
            // The name must parse to exactly one identifier that spells the whole string; anything
            // else yields null.
            IExpressionNode [] nodes = ASOffsetInformation.getQualifiedNames(name, startOffset);
            if( nodes.length != 1 )
                return null;
            
            if( !( nodes[ 0 ] instanceof IIdentifierNode ) )
                return null;
            
            //make sure the complete string is an identifier node
            if( ((IIdentifierNode)nodes[0]).getName().compareTo(name) != 0 )
                return null;
            
            // Only dotted names without a generic ".<" part are resolved; for example "a.b.C" is
            // looked up while "C" or "Vector.<int>" is not.
            if( name.indexOf( '.' ) == -1 || name.indexOf( ".<" ) != -1 )
            {
                //single identifer, we won't know how to import it
            }
            else
                qname = determineImportForQualifiedName(name, startOffset, doCurrendPackageCheck);
    
            String insertValue = null;
            if( qname != null && qname.length() > 0 )
            {
    			ILocationProcessor proc = getImportLocator();
    			// The locator, not startOffset, decides where the import text lands.
    			InsertLocation insertLocation = proc.getInsertLocation(this, startOffset);
    			int insertionOffset = insertLocation.getOffset();
    			int replaceLength = insertLocation.getReplaceLength();
                
    			IImportElement importElement = createImportElement();
    			importElement.setImportName(qname);
    			
    			insertValue = importElement.generate(this, insertLocation);
    			
                // The cursor argument is -1; the data carries the generated text, the insertion
                // offset and how many characters to replace.
                return new AutoInsertData(insertValue, -1, insertionOffset, replaceLength);
            }
            else
            {
                return null;
            }
        }
    }
    
    protected boolean functionExists(final String name, final int offset) 
    {
        ASOffsetInformation info = new ASOffsetInformation(offset, getBaseFileNode());
        
        IASNode node = info.getContainingNode();
        // Only members declared directly in the enclosing class are searched, including private
        // ones; outside a class this always returns false.
        IASNode classNode = node.getAncestorOfType( IClass.class );
        if ( classNode instanceof IClass )
        {
            IClass cls = (IClass) classNode;
            ASDefinitionFilter filter = new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL, ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, ASDefinitionFilter.AccessValue.PRIVATE, classNode);
            IDefinition memberByName = cls.getMemberByName(name, filter);
            
            if ( memberByName != null )
            {
                return true;
            }
        }
        
        return false;
    }

    protected String determineImportForQualifiedName(String qualifiedName, int offset, boolean doCurrendPackageCheck)
    {
    	synchronized(CMFactoryInternal.getLockObject())
    	{
    		ArrayList<IImportNode> array = new ArrayList<IImportNode>();
    		
    		String currentPackageName = null;
    		// The project is looked up inside the lock, before the tree is read.
    		IProject cmProject = CMFactoryInternal.getManager().getProjectForDocument(this);
    		
    		ASOffsetInformation info = new ASOffsetInformation(offset, offset, getBaseFileNode());
    		IASNode node = info.getContainingNode();
    		
    		if (node != null) 
    		{
    			//Setting the current package name
    			currentPackageName = node.getPackageName();
    			
    			//Getting the relevant ScopedNode
    			if (!(node instanceof IScopedNode))
    				node = node.getAncestorOfType(IScopedNode.class);
    			
    			//Going to find all the importnodes in this scopednode
    			if (node != null)
    				((IScopedNode) node).getAllImportNodes(array);
    		}

    		// If there is a package for the current code and the import is under the current package then no need to check further
    		//We skip checking if the current package matches the qualified name when the check is not requested
    		boolean skipCurrentImport = false;
    		// With the check requested, a name that belongs to the file's own package needs no
    		// import and null is returned.
    		if (doCurrendPackageCheck && currentPackageName != null && !currentPackageName.equals("")) 
    		{
    			IImportTarget cpImportTarget = CMFactoryInternal.getImportTargetFactory()
    					.getImportTargetForPackageName(currentPackageName);

    	       	String search = cpImportTarget.getQualifiedName(qualifiedName);
    	    	if(search != null && search.equals(qualifiedName))
    		    {
					skipCurrentImport = true;
    		    }
    		}
    		// Returns the name only when it is neither in the current package nor covered by an
    		// existing import.
    		if (!skipCurrentImport && 
    				!importExistsInPackageScope(qualifiedName, array.toArray(new IImportNode[0]), cmProject))
    			return qualifiedName;
        }

		return null;
	}
	
	protected boolean importExistsInPackageScope(String qualifiedName,
				IImportNode[] importNodeArray, IProject cmProject)
	{
		IClassNameIndex classIndex = null;
		IInterfaceNameIndex interfaceIndex = null;
		
		boolean checkEvent = false;
		
		//The "*" case is special. We want to check whether "*" matches the
		//definition name. If it does, we want to un-conditionally return true.
		//If it doesn't, we proceed as normal.
		IImportTarget wcImportTarget = CMFactoryInternal
		.getImportTargetFactory().getImportTargetForQualifiedName("*");
		// A name that a bare "*" target already resolves counts as imported.
		String search = wcImportTarget.getQualifiedName(qualifiedName);
		if(search != null && search.equals(qualifiedName))//is qualified name wild card?
		{
			return true;
		}
		
		if( importNodeArray.length > 0)
		{
			// Now get all the import nodes...
			for (int i = 0; i < importNodeArray.length; i++)
			{
				IImportNode curImportNode = importNodeArray[i];
				
				// MXML namespace imports never cover an ActionScript name.
				if (curImportNode.getImportKind() == IImportNode.ImportKind.MXML_NAMESPACE_IMPORT)
					continue;
				
				IImportTarget importTarget = CMFactoryInternal
						.getImportTargetFactory().getImportTargetForQualifiedName(curImportNode.getImportName());
				
				search = importTarget.getQualifiedName(qualifiedName);
				if (search != null && search.compareTo(qualifiedName) == 0)
				{
					//anything but the most common case
					if(checkEvent == false)
						return true;
					else
					{
						if(curImportNode.getImportKind() != IImportNode.ImportKind.IMPLICIT_IMPORT)
							return true;
					}

					
					/**
					 * check if it is in flash events package
					 * if not, force it to be added to the import
					 * since for example event is a word the user can type and not intend to reference the imported element
					 */
					if(search.startsWith("flash.events."))
					{
						// For example "flash.events.MouseEvent" splits into 3 parts and counts as
						// imported.
						String[] split = search.split("\\.");
						if(split != null &&  split.length == 3)
							return true;
					}
					
					//check for events
					if(classIndex != null)
					{
						IClass classByQname = classIndex.getByQualifiedName(search);
						if(classByQname != null)
						{
							return !classByQname.isInstanceOf("flash.events.Event");
						}
					}
					if(interfaceIndex != null)
					{
						IInterface byName = interfaceIndex.getByQualifiedName(qualifiedName);
						if(byName != null)
						{
							return !byName.isInstanceOf("flash.events.Event");
						}
					}
				}
			}
		}
		
		return false;
	}
    
    /*
     * How we determine unused imports. 
     * 1. An Import as is unused if no class by the name is indexed. This will take care of all the cases, 
     * when a wrong import is present. Like A.b as a wildcard after having a.b as import node
     * 2. moving further, if a class by name is indexed, the thought process goes something like this:
     * 		Foo.TYPE_BAR;
     * 		here import could be package1.Foo.TYPE_BAR OR package2.Foo.TYPE_BAR Assuming if we just one of them(package1.* import), 
     * 		how do we say the other one is unused?
     */
    protected enum ImportStatus
    {
        USED,
        UNUSED,
        REDUNDANT,
        STAR_IMPORT,
    }
    
    /**
     * Classifies one import; the reference search runs only when fromEnsureImports is true.
     */
    protected ImportStatus getImportStatus(IProject project, IImportNode node, String currentPackage, Set<String> wildCardPackages, boolean fromEnsureImports)
    {
        String fullImport = node.getImportName();
        String importPackage = node.getImportTarget().getTargetPackage();
        
        if (importPackage == null)
            return ImportStatus.UNUSED;
        
        // A name ending in "*" or "." is a star import; it is unused if its package is not in the
        // package index.
        if (fullImport.endsWith("*") || fullImport.endsWith("."))
        {
            // star import, check if the package actually exists
            IPackageNameIndex packageNameIndex = (IPackageNameIndex) project.getIndex("packageName");
            IPackage packageInfo = packageNameIndex.getByQualifiedName(importPackage);
            
            if (packageInfo == null)
            {
                return ImportStatus.UNUSED;
            }
            
            return ImportStatus.STAR_IMPORT;
        }
        
        // Imports from the file's own package, or from a package already wildcard-imported, are
        // redundant.
        if (currentPackage != null && importPackage.compareTo(currentPackage) == 0)
        {
            return ImportStatus.REDUNDANT;
        }
        
        if (wildCardPackages.contains(importPackage))
        {
            return ImportStatus.REDUNDANT;
        }
        
        // A single-segment package equal to the full name, such as an import of a top-level name,
        // is redundant.
        if (importPackage.indexOf('.') == -1 && importPackage.compareTo(fullImport) == 0)
        {
            return ImportStatus.REDUNDANT;
        }
        
        // Only do this when explicitly asked for.
        if (fromEnsureImports)
        {
            IQualifiedNameIndex classByName = (IQualifiedNameIndex) project.getIndex("qualifiedNameIndex");
            IDefinition memberByName = classByName.getByQualifedName(fullImport);
            
            if (memberByName == null)
            {
                return ImportStatus.UNUSED;
            }
            
            ISearchIndex searchIndex = (ISearchIndex) project
                    .getIndex("searchIndex");
            
            // The filter is never passed to a search and the collector gets no results, so its
            // count stays 0 and this branch returns UNUSED for every indexed name.
            SearchFilter filter = new SearchFilter(true, false, false, 1);
            ImportReferenceCollector collector = new ImportReferenceCollector();
            if (collector.getResultCount() < 1)
            {
                return ImportStatus.UNUSED;
            }
        }
        
        return ImportStatus.USED;
    }

    protected IImportNode[] getImportsOfStatus(ImportStatus status, int offset)
    {
        synchronized(CMFactoryInternal.getLockObject())
        {
            ArrayList<IImportNode> unusedImports = new ArrayList<IImportNode>(5);
            IProject project = CMFactoryInternal.getManager().getProjectForDocument(this);
            String currentPackage = ((IFileNode)getBaseFileNode()).getPackageNameForFile();
            
            List<IImportNode> importList = getAllImports(offset, false);
            
            HashSet<String> wildCardPackages = getWildcardPackages(importList);
            
            for (IImportNode node : importList)
            {
                // The expensive index checks are requested only when unused imports are asked for.
                ImportStatus importStatus = getImportStatus(project, node, currentPackage, wildCardPackages, (status == ImportStatus.UNUSED));
                if (importStatus == status)
                {
                    unusedImports.add(node);
                }
            }
            
            return unusedImports.toArray(new IImportNode[0]);
        }
    }
    
    protected HashSet<String> getWildcardPackages(List<IImportNode> importList)
    {
        // Initial capacity guesses that about a quarter of imports are wildcards; it only sizes
        // the set.
        HashSet<String> wildCardPackages = new HashSet<String>(importList.size() / 4);
        
        for (IImportNode importNode : importList)
        {
            if ( importNode.getImportKind() == IImportNode.ImportKind.MXML_NAMESPACE_IMPORT)
                continue;
            
            if (importNode.getImportTarget().isWildcard())
            {
                // Holds target packages, so "a.b.*" adds "a.b".
                wildCardPackages.add(importNode.getImportTarget().getTargetPackage());
            }
        }
        
        return wildCardPackages;
    }
    
    protected String getImportPrefix(String importStr)
    {
    	// With no dot the cut is length - 1, so "Foo" gives "Fo", not the whole string.
    	int pktEnd = importStr.indexOf('.'); 
    	if (pktEnd == -1)
    		pktEnd = importStr.length() - 1;
    	
        String prefix = importStr.substring(0, pktEnd);
        
        return prefix;
    }

    protected List<IImportNode> descendAndFindImports(final IASNode node, boolean startOfImports)
    {
        ArrayList<IImportNode> importNodes = new ArrayList<IImportNode>();
        
        // Component scope wins; otherwise imports come from the package, or from the whole file if
        // no package encloses the node.
        IASNode compScope = node.getAncestorOfType(IComponentScopeNode.class);
        if (compScope != null)
        {
            descendAndFindImports(compScope, importNodes, false);
        }
        else
        {
            IASNode pkg = node.getAncestorOfType(IPackage.class);
            if (pkg == null)
            {
                IASNode fileNode = (node instanceof IFileNode) ? (IFileNode) node 
                                                                : node.getAncestorOfType(IFileNode.class);
                descendAndFindImports(fileNode, importNodes, false);
            }
            else
            {
                descendAndFindImports(pkg, importNodes, true);
            }
        }

        if( startOfImports )
        {
        	Iterator<IImportNode> nodes = importNodes.iterator();
        	
        	// numNodes counts elements read, so subList keeps everything up to and including the
        	// current node.
        	int numNodes = 1;
	        for( ; nodes.hasNext(); numNodes++ )
	        {
	        	IImportNode cur = nodes.next();
	        	if (cur.getImportKind() == IImportNode.ImportKind.AS_SCOPED_IMPORT)
	        	{
		        	IASNode parent = cur.getParent();
		        	// The list is cut after the first scoped import whose next sibling is not an
		        	// import, leaving only the leading import block.
		        	IASNode succ = parent.getSucceedingNode(cur.getEnd());
		        	if( !(succ instanceof IImportNode) )
		        	{
		        		return importNodes.subList(0, numNodes);
		        	}
	        	}
	        }
        }
        
        return importNodes;
    }
    
    
    public void descendAndFindImports(IASNode node, List<IImportNode> importNodes, boolean pattern)
    {
        IASNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof IScopedNode)
            {
                // Both branches descend, so every scoped child is searched whatever pattern is.
                if (pattern || children[i] instanceof IPackage)
                {
                    descendAndFindImports(children[i], importNodes, pattern);
                }
                else
                {
                    // We really only care about the imports in this class or 
                    // the class which is in the file, so we don't need to descend too far if we see a new class.
                    // However, there are some cases where we do have an interface before the class, so let's keep going.
                    descendAndFindImports(children[i], importNodes, pattern);
                }
            }
            else if (children[i] instanceof IImportNode)
            {
                importNodes.add((IImportNode) children[i]);
            }
        	else if ((children[i] instanceof IScopedDefinition) && !(children[i] instanceof IPackage) )
        	{
        		// Descend an IScopedDefinition node (for example, 'virtual class' in esxtjs), but don't descend a
        		// nested IPackage in ActionScript.
        		descendAndFindImports(children[i], importNodes, pattern);
        	}
        }
    }

    public List<String> getAllImports(int offset)
    {
        ASOffsetInformation info = getOffsetInformation(offset);
        List<IImportNode> importNodes = descendAndFindImports(info.getContainingNode(), false);

    	List<String> retVal = new ArrayList<String>(importNodes.size());
    	
    	Iterator<IImportNode> iter = importNodes.iterator();
    	while (iter.hasNext()) {
    		retVal.add(iter.next().getImportName());
    	}
    	
        return retVal;
    }
    
    public List<IImportNode> getAllImports(int offset, boolean startOfImports)
    {
        // Throws a NullPointerException when the model has no base file node, since the offset
        // information is then null.
        ASOffsetInformation info = getOffsetInformation(offset);
        return descendAndFindImports(info.getContainingNode(), startOfImports);
    }

    public ASOffsetInformation getOffsetInformation(int offset)
    {
        return getOffsetInformation(offset, offset);
    }

    public ASOffsetInformation getOffsetInformation( int offset, int offsetOverride )
    {
        IASNode fbfn = getBaseFileNode();
        // Returns null when no file tree exists yet.
        if( fbfn != null )
            return new ASOffsetInformation(offsetOverride, offset, fbfn);
        
        return null;
    }
	
	public int findNextOffsetToInsertCode(int offset) throws Exception 
	{
		// Use scanner tokens to determine if it's afer the end of the 
		// clause. It's a way of getting past the brackets and comments.
		String txt = this.get(offset, this.getLength() - offset);
		
		// The repairing scanner tokenizes the rest of the text so brackets and comments are
		// skipped as whole tokens.
		IASToken[] tokens = ScannerFactory.getRepairingScanner().getTokens(txt);
		
		int i=0;
		// Skips leading semicolons; i stops at the first other token.
		for(; i != tokens.length; i++) {
			IASToken token = tokens[i];
			if (token.getTokenKind() != IASToken.ASTokenKind.SEMICOLON )
				break;
		}
		
		if (i < tokens.length) {
			int newOffset = offset + tokens[i].getStart();
			// back up over the whitespace preceding the token
			while (newOffset - 1 >= 0 && newOffset - 1 != offset) {
				char preceedingChar = getChar(newOffset-1);
				if (!Character.isWhitespace(preceedingChar)) {
					break;
				}
				newOffset--;
			}
			return findStartOfNextLineIfAllWhitespaceBetween(newOffset);
		}

		// With no other token, the search starts one past the last token's end, or one past offset
		// if there were none.
		int endPos = tokens.length > 0 ? offset + tokens[tokens.length-1].getEnd() + 1: (offset+1);
		// skip whitespace and semicolons up to the next line delimiter
		while (endPos + 1 < this.getLength()) {
			char nextChar = this.getChar(endPos+1);
			// Stops at a non-whitespace non-semicolon character or at a single CR or LF; the
			// two-character CRLF can never equal one character.
			if ((!Character.isWhitespace(nextChar) && nextChar != ';') || isLineDelimiter(Character.toString(nextChar)))
				break;
			endPos++;
		}
		return findStartOfNextLineIfAllWhitespaceBetween(endPos);
	}
	
	/**
	 * Returns whether the given String is a line delimiter.
	 */
	public static boolean isLineDelimiter(String line) 
	{
		if (DELIMITERS != null) {
			return equals(DELIMITERS, line) > -1;
		}
		return false;
	}
	
	/**
	 * Scans ahead from the given point to the end of any upcoming whitespace. If the whitespace ends
	 * with newline, it returns the offset of the next line. Otherwise it returns the original
	 * offset.
	 */
	public int findStartOfNextLineIfAllWhitespaceBetween(int offset) throws Exception
	{
		// The scan covers spaces and tabs only; a newline ends it.
		int endOfOffsetWhitespace = findEndOfWhitespace(offset, this.getLength() - 1);
		String theRest = this.get(endOfOffsetWhitespace, this.getLength() - endOfOffsetWhitespace);
		// The longest delimiter wins, so CRLF is taken over CR and the result is the start of the
		// next line.
		int whichDelim = startsWith(DELIMITERS, theRest);
		if (whichDelim != -1)
		{
			String startingDelim = DELIMITERS[whichDelim];
			endOfOffsetWhitespace += startingDelim.length();
		}
		else
		{
			// Anything else after the whitespace means the original offset is kept.
			endOfOffsetWhitespace = offset;
		}
		
		return endOfOffsetWhitespace;
	}
	
	/**
	 * Returns the offset of the next space following whitespace at <code>offset</code>. Returns
	 * <code>offset</code> if there is no whitespace at <code>offset</code>.
	 */
	public int findEndOfWhitespace(int offset, int end) throws Exception
	{
		return findEndOfWhitespace(offset, end, true);
	}

	/**
	 * Returns the offset of the next space following whitespace at <code>offset</code>. Returns
	 * <code>offset</code> if there is no whitespace at <code>offset</code>.
	 */
	public int findEndOfWhitespace(int offset, int end, boolean includeTabs) throws Exception
	{
		while (offset < end)
		{
			char c = this.getChar(offset);
			switch (c)
			{
			case ' ':
				break;
			case '\t':
				if (!includeTabs)
					return offset;
				break;
			default:
				return offset;
			}
			offset++;
		}
		// Returns end, not end + 1, when the whitespace runs up to end.
		return end;
	}
	
	/**
	 * Returns the whitespace which preceeds the given
	 * <code>offset</code> on the same line.
	 * 
	 * @return the whitespace on the line of the complete statement
	 */
	public String getLineWhitespace(int offset) throws Exception
	{
		if (offset < 0 || getLength() == 0)
			return ""; //$NON-NLS-1$
		
		// If it's at the end of the document, assume a line delimiter and
		// back off by one
		int corrector = offset == this.getLength() ? offset-1 : offset;
		
		LineInfo info = getLineInformationOfOffset(corrector);
		int start = info.getOffset(); // beginning of the line
		// Bounded by offset, so only whitespace before the offset on its line is returned.
		int rerooted = findEndOfWhitespace(start, offset);
		StringBuffer buf = new StringBuffer();
		if (rerooted > start)
		{
			buf.append(this.get(start, rerooted-start));
		}
		return buf.toString();
	}
	
	/**
	 * Returns the current column # for the given offset
	 * in the document currently opened.
	 */
	public int getColumnForOffset(int offset) throws Exception
	{
		int lineNum = getLineOfOffset(offset);
		LineInfo lineInfo = getLineInformation(lineNum);
		int startOff = lineInfo.getOffset();
		int len = offset - startOff;
		String prevText = this.get(startOff, len);
		return convertWhitespaceToColumn(prevText);
	}
	
	// TODO: Possibly make the tab width dependent on the eclipse preference.
	public static int convertWhitespaceToColumn(String str)
	{
		int tabWidth = 4;
		int column = 0;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c == '\t')
			{
				// Tabs advance to the next multiple of 4; for example a column of 2 plus a tab
				// gives 4 and a column of 4 plus a tab gives 8.
				column += tabWidth - (column % tabWidth);
			}
			else
			{
				column++;
			}
		}
		return column;
	}
	
	/**
	 * @return the index in strings of the element that word starts with.
	 *         <code>-1</code> is returned if no match is possible
	 */
	public static int startsWith(String[] strings, String word)
	{
		int best = -1;
		for (int i = 0; i < strings.length; i++)
		{
			if (word.startsWith(strings[i]))
			{
				// The longest match wins when several delimiters prefix the word, as "\r" and
				// "\r\n" both do for "\r\n".
				if (best == -1 || strings[i].length() > strings[best].length())
				{
					best = i;
				}
			}
		}
		return best;
	}
	
	/**
	 * @return the index in strings of the element that word is equal to.
	 *         <code>-1</code> is returned if no match is possible
	 */
	public static int equals(String[] strings, String word)
	{
		for (int i = 0; i < strings.length; i++)
		{
			if (word.equals(strings[i]))
			{
				return i;
			}
		}
		return -1;
	}

	protected static class ImportReferenceCollector extends CollectorAdapter 
	{
		private int fCounter = 0;

		@Override
		public boolean addOccurrence(IOccurrence result) 
		{
			if (result instanceof IDefinitionOccurrence) 
			{
				IDefinitionOccurrence dr = (IDefinitionOccurrence) result;

				// If we are in a import node, don't count it.
				if(dr.getNode().getAncestorOfType(IImportNode.class) != null)
					return false;
				
				fCounter++;
				return true;
			}
			return false;
		}
		
		public int getResultCount()
		{
			return fCounter;
		}
	}
}
