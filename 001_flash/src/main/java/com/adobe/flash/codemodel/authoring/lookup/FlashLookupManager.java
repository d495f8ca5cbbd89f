/*
 * Answers ActionScript content-assist requests by path and offset, and returns the results as
 * strings with '|' separators. Each public entry point builds a DocumentInfo from the given buffer
 * or from the open file's text. It then points the shared completion processor at that document,
 * runs the request through the content-assist delegate and clears the view again. Completion lists
 * are cached in the delegate, so insertCompletionProposal and getAutoImportProposal pick by index
 * from whatever getCompletionProposals or an insertion requery returned last. Frame-script
 * requests shift offsets past the class wrapper that getBufferForThisCheck puts around a script.
 */
package com.adobe.flash.codemodel.authoring.lookup;

import com.adobe.flash.as.core.ASType;
import com.adobe.flash.as.core.contentassist.ActionScriptCompletionProcessor;
import com.adobe.flash.as.core.contentassist.ActionScriptCompletionProposal;
import com.adobe.flash.as.core.document.internal.BaseASModel;
import com.adobe.flash.codemodel.authoring.view.DocumentInfo;
import com.adobe.flash.editorcore.contentassist.ContextInformation;
import com.adobe.flash.editorcore.contentassist.FlexCompletionProposal;
import com.adobe.flash.editorcore.contentassist.FlexContentAssistDelegate;
import com.adobe.flash.editorcore.contentassist.ICompletionProposal;
import com.adobe.flash.editorcore.contentassist.IContextInformation;
import com.adobe.flash.editorcore.inserters.AutoInsertData;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Path;

public class FlashLookupManager {

    private ActionScriptCompletionProcessor fCompletionProcessor = null;
	protected FlexContentAssistDelegate fDelegate;
    /**
     * The instance getManager returns; each constructor call replaces it, so the most recently
     * built manager wins.
     */
    static private FlashLookupManager fMgr = null;
    
    static public FlashLookupManager getManager()
    {
    	if (fMgr == null)
    	{
    		fMgr = new FlashLookupManager();
    	}
    	
    	return fMgr;
    }
    
    /**
     * Wires the processor into the delegate once; every later request shares these two objects.
     */
    public FlashLookupManager()
	{
    	fMgr = this;
        fCompletionProcessor = new ActionScriptCompletionProcessor();
		fDelegate = new FlexContentAssistDelegate();
		fDelegate.setCurrentProcessor(fCompletionProcessor);
		BaseASModel.initDelimiter();
	}
    
    /**
     * The text a lookup without a buffer works on: the buffer last given for the open file, else
     * the file on disk, which is what the code model read when the file was opened.
     */
    private static String getOpenText( String filePath )
    {
        IDocumentSpecification document = CMFactoryInternal.getManager().getDocumentForPath(new Path(filePath));
        // An open document with no text counts as absent, and the disk copy, decoded as UTF-8, is
        // used instead; an unreadable file yields an empty string, so the lookup sees an empty
        // document.
        if (document != null && document.getLength() > 0)
        {
            return document.get();
        }
        try
        {
            return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return "";
        }
    }

	public String getCompletionProposals( String filePath, int offset, boolean explicitRequest )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, getOpenText(filePath));

    	return getCompletionProposalsCore(docInfo, offset, explicitRequest);
    }

    public String getCompletionProposals( String filePath, String buffer, int offset, boolean explicitRequest, boolean isFrameScript )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, buffer);
    	if (isFrameScript)
    	{
    		// Moves the offset past the 45-character prefix that getBufferForThisCheck adds, so
    		// offset 10 becomes 55; the buffer itself is used as given.
    		offset += getBufferAdjustOffset();
    	}

    	return getCompletionProposalsCore(docInfo, offset, explicitRequest);
    }
    
    private String getCompletionProposalsCore( DocumentInfo docInfo, int offset, boolean explicitRequest )
    {
        String result = "";
        
    	fCompletionProcessor.setActiveView(docInfo);
		// Ends any earlier assist session before starting a new one, so each request begins in a
		// fresh session.
		fDelegate.assistSessionEnded();
		fDelegate.assistSessionStarted(explicitRequest, false);
        ICompletionProposal[] proposals = fCompletionProcessor.computeCompletionProposals(offset);
        if (proposals != null && proposals.length > 0)
        {
        	result = dumpCompletionProposals(proposals);
        }
		// Cached even when null or empty, replacing the earlier list, so a later index refers to
		// this result.
		fDelegate.cacheProposals(proposals);
        fCompletionProcessor.clearActiveView();
        
    	return result;
    }

    public String getContextInformation( String filePath, int offset, boolean explicitRequest )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, getOpenText(filePath));
    	return getContextInformationCore( docInfo, offset, explicitRequest );
    }

    public String getContextInformation( String filePath, String buffer, int offset, boolean explicitRequest, boolean isFrameScript )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, buffer);
    	if (isFrameScript)
    	{
    		offset += getBufferAdjustOffset();
    	}
    	
    	return getContextInformationCore( docInfo, offset, explicitRequest );
    }

    /**
     * Does not cache its results, so the last completion list stays available for insertion.
     */
    private String getContextInformationCore( DocumentInfo docInfo, int offset, boolean explicitRequest )
    {
    	String result = "";
    	fCompletionProcessor.setActiveView( docInfo );
		fDelegate.assistSessionEnded();
		fDelegate.assistSessionStarted( explicitRequest, false );
		IContextInformation[] proposals = fCompletionProcessor.computeContextInformation( offset );
       if( proposals != null && proposals.length > 0 )
        {
			result = dumpContextProposals( proposals );
        }
        fCompletionProcessor.clearActiveView();

        return result;
    }
    
    public String insertCompletionProposal( String filePath, int offset, int index )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, getOpenText(filePath));
    	return insertCompletionProposalCore( index, docInfo, offset );
    }

    public String insertCompletionProposal( String filePath, String buffer, int offset, int index, boolean isFrameScript )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, buffer);
    	if (isFrameScript)
    	{
    		offset += getBufferAdjustOffset();
    	}

    	String result = insertCompletionProposalCore( index, docInfo, offset );
    	// Empty when the index matched no cached proposal or no requery produced proposals;
    	// context information then uses the same offset, which is already adjusted and so is not
    	// shifted twice.
    	if (result.length() == 0)
    	{
    		result = getContextInformationCore( docInfo, offset, false );
    	}
        return result;
    }
    
    private String insertCompletionProposalCore( int index, DocumentInfo docInfo, int offset )
    {
        String result = "";

        fCompletionProcessor.setActiveView(docInfo);
		// The index counts into the list cached by the last completion request or requery.
		ICompletionProposal activeProposal = fDelegate.getActiveProposal(index);
        if (activeProposal != null)
        {
        	docInfo.setSelectedRange(activeProposal.getReplacementString(), offset);
            fDelegate.assistSessionEnded();
            fDelegate.proposalInserted((FlexCompletionProposal) activeProposal, 
                                        activeProposal.getReplacementString(), offset);
        
            // After an insertion the delegate may offer a follow-up list; that list becomes the
            // new cache, and otherwise the result stays empty.
            if (fDelegate.canRequery())
            {
                ICompletionProposal[] proposals = fDelegate.requery();
                if (proposals != null && proposals.length > 0)
                {
                	result = dumpCompletionProposals(proposals);
                }
            	fDelegate.cacheProposals(proposals);
            }
        }
        
        fCompletionProcessor.clearActiveView();
        
        return result;
    }

    public String getAutoImportProposal( String filePath, int offset, int index )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, getOpenText(filePath));
    	return getAutoImportProposalCore( index, docInfo, offset );
    }

    public String getAutoImportProposal( String filePath, String buffer, int offset, int index )
    {
    	DocumentInfo docInfo = new DocumentInfo(filePath, buffer);
    	return getAutoImportProposalCore( index, docInfo, offset );
    }

    /**
     * Returns an empty string when the index matches nothing or applyImport returns null;
     * otherwise returns offset|text.
     */
    private String getAutoImportProposalCore( int index, DocumentInfo docInfo, int offset )
    {
    	StringBuffer sb = new StringBuffer();
        ICompletionProposal selected = fDelegate.getActiveProposal(index);
        if (selected != null)
        {
            ActionScriptCompletionProposal activeProposal = (ActionScriptCompletionProposal)selected;
    		if (activeProposal != null)
            {
            	AutoInsertData importData = activeProposal.applyImport(offset, docInfo);
            	if (importData != null)
            	{
            		dumpImportProposal(sb, importData);
            	}
            }
        }
        
    	return sb.toString();
    }

    public void dumpImportProposal( StringBuffer sb, AutoInsertData importData )
    {
		// Null data appends nothing; offset 120 with text "import a.B;" gives "120|import a.B;".
		if (importData != null)
		{
			sb.append(importData.getOffset());
			sb.append("|");
			sb.append(importData.getText());
		}
    }

    /**
     * proposals must not be null; each entry is cast to ActionScriptCompletionProposal, and null
     * entries are skipped.
     */
    public String dumpCompletionProposals( ICompletionProposal[] proposals )
    {
    	StringBuffer sb = new StringBuffer();
    	if (proposals.length > 0)
        {
            for( int i=0; i<proposals.length; i++ )
            {
                ActionScriptCompletionProposal proposal = (ActionScriptCompletionProposal)proposals[i];
                
                dumpSingleProposal( sb, proposal );
            }
        }

    	return sb.toString();
    }

    /**
     * Writes one entry as a kind letter, the bracketed display string, an optional marker and a
     * trailing '|'. Variables and metadata give a, functions b, classes, interfaces and void c,
     * packages d, and anything else e; interfaces add '!' and void adds '@'.
     */
    public void dumpSingleProposal( StringBuffer sb, ActionScriptCompletionProposal proposal )
    {
		if (proposal != null)
		{
			ASType type = proposal.getHintType();
			
			if (ASType.isVariable(type) || ASType.isMetadata(type))
			{
				sb.append("a");
			}
			else if (ASType.isFunction(type))
			{
				sb.append("b");
			}
			else if (ASType.isClass(type) || type == ASType.INTERFACE || type == ASType.VOID )
			{
				sb.append("c");
			}
			else if (type == ASType.PACKAGE)
			{
				sb.append("d");
			}
			else
			{
				sb.append("e");
			}

			sb.append("[");
			sb.append(proposal.getDecoratedDisplayString());
			sb.append("]");
			if (type == ASType.INTERFACE)
			{
				sb.append("!");
			}
			else if (type == ASType.VOID)
			{
				sb.append("@");
			}

			// '#' + # of chars can be stripped off the top of the insertion string
			// to get the expected results.
			if (proposal.getReplacementOffset() < proposal.getInitialOffset())
			{
				sb.append("#");
				sb.append(proposal.getInitialOffset() - proposal.getReplacementOffset());
			}
        	sb.append("|"); 
		}
    }
    
    /**
     * proposals must not be null; each entry is cast to ContextInformation and written as its
     * display string followed by '|'.
     */
    public String dumpContextProposals( IContextInformation[] proposals )
    {
    	StringBuffer sb = new StringBuffer();
        
    	if (proposals.length > 0)
        {
            for( int i=0; i<proposals.length; i++ )
            {
            	ContextInformation proposal = (ContextInformation)proposals[i];
                
                dumpSingleProposal( sb, proposal );
            }
        }
    	
    	return sb.toString();
    }    
    
    public void dumpSingleProposal( StringBuffer sb, ContextInformation contextInfo )
    {
		if (contextInfo != null)
		{
			sb.append( contextInfo.getContextDisplayString());
        	sb.append("|"); 
		}
    }

    public String getBufferForThisCheck(String buffer)
    {
    	// Wraps a frame script as the body of a class extending flash.display.MovieClip, with
    	// BaseASModel's delimiter before the closing brace; getBufferAdjustOffset returns the
    	// length of the prefix.
    	return "class xxFSxx extends flash.display.MovieClip{" + buffer + BaseASModel.getDelimiter() + "}";
    }

    public int getBufferAdjustOffset()
    {
    	// 45; only the leading wrapper shifts offsets, because the trailing part comes after the
    	// script.
    	return "class xxFSxx extends flash.display.MovieClip{".length();
    }
    
}
