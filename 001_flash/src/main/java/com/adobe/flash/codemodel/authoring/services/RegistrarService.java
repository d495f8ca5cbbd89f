/*
 * Exposes the Flash code model to its host as a service. Project and file lifecycle calls go
 * straight to the FlashProjectManager singleton, and code-assist queries go to the
 * FlashLookupManager singleton. Every query first returns the manager's loading notice while a
 * project is loading, or its flagged notice when the file's project is flagged, before any lookup
 * runs. Query variants that take a buffer first push that text through openFileChanged, so the
 * lookup sees the editor's current contents, and return an empty string if that update fails.
 * Frame scripts take a separate path: the buffer is reshaped and pushed again before a lookup with
 * the frame-script flag set.
 */
package com.adobe.flash.codemodel.authoring.services;

import com.adobe.flash.codemodel.authoring.lookup.FlashLookupManager;
import com.adobe.flash.codemodel.authoring.project.FlashProjectManager;
import com.adobe.flash.services.IRegistrarService;
import com.adobe.flexbuilder.codemodel.scanner.ScannerFactory;

public class RegistrarService implements IRegistrarService
{
	public void initWorkspaceLocation(String workspaceLocation)
	{
		FlashProjectManager.getManager().initWorkspaceLocation(workspaceLocation);
	}
	
	public void initFileCap(int fileLimit)
	{
		FlashProjectManager.getManager().setFileCap(fileLimit);
	}
	
	public boolean isProjectRegistered(String projectLocation)
	{
		return FlashProjectManager.getManager().isProjectRegistered(projectLocation);
	}
	
	/**
	 * Returns the manager's result directly; this class keeps no project state of its own.
	 */
	public boolean loadProject(String projectLocation, String classPathInfo, boolean forceLoad)
	{
		return FlashProjectManager.getManager().loadProject(projectLocation, classPathInfo, forceLoad);
	}

	public boolean unloadProject(String projectLocation)
	{
		return FlashProjectManager.getManager().unloadProject(projectLocation);
	}
	
	public boolean deleteProject(String projectLocation)
	{
		return FlashProjectManager.getManager().deleteProject(projectLocation);
	}
	
	public boolean projectChanged(String projectLocation, String classPathInfo)
	{
		return FlashProjectManager.getManager().projectChanged(projectLocation, classPathInfo);
	}
	
	public boolean openFileInProject(String projectLocation, String itemLocation, boolean isFrameScript)
	{
		return FlashProjectManager.getManager().openFileInProject(projectLocation, itemLocation, isFrameScript);
	}
	
	public boolean openFile(String filePath)
	{
		return FlashProjectManager.getManager().openFile(filePath);
	}
	
	public boolean closeFile(String filePath)
	{
		return FlashProjectManager.getManager().closeFile(filePath);
	}

	/**
	 * Disk changes go to fileChanged, while openFileChanged below sends editor buffers to
	 * documentChanged, so the two kinds of change reach different manager methods.
	 */
	public boolean diskFileChanged(String filePath)
	{
		return FlashProjectManager.getManager().fileChanged(filePath);
	}

	/**
	 * Also used by the buffer-taking queries, whose result stays empty unless this returns true.
	 */
	public boolean openFileChanged(String filePath, String buffer)
	{
		return FlashProjectManager.getManager().documentChanged(filePath, buffer);
	}
	
	public String getCompletionProposals(String filePath, int offset, boolean explicitRequest)
	{
		// Checked in this order, so a loading project masks the flagged notice, and the notice
		// string is returned in place of a lookup result.
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		// No buffer is passed, so no text update happens before this lookup.
		return FlashLookupManager.getManager().getCompletionProposals(filePath, offset, explicitRequest);
	}
	
	public String getContextInformation(String filePath, int offset, boolean explicitRequest)
	{
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		return FlashLookupManager.getManager().getContextInformation(filePath, offset, explicitRequest);
	}

	public String proposalInserted(String filePath, int offset, int index)
	{
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		return FlashLookupManager.getManager().insertCompletionProposal(filePath, offset, index);
	}
	
	public String getAutoImportProposal(String filePath, int offset, int index)
	{
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		return FlashLookupManager.getManager().getAutoImportProposal(filePath, offset, index);
	}
	
	public String getCompletionProposals(String filePath, String buffer, int offset, boolean explicitRequest)
	{
		// The same checks run before the buffer is pushed, so no update happens while a project is
		// loading or flagged.
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		// Stays empty when the buffer update fails, so the caller gets an empty string instead of
		// proposals.
		String result = new String();
		
		// The buffer is applied before the lookup so that proposals are computed against the
		// editor's current text.
		if (openFileChanged(filePath, buffer))
		{
			boolean isFrameScript = FlashProjectManager.getManager().isFrameScript(filePath);
			
			if (isFrameScript)
			{
				result = getFrameScriptCompletionProposals(filePath, buffer, offset, explicitRequest);
			}
			else
			{
				result = FlashLookupManager.getManager().getCompletionProposals(filePath, buffer, offset, explicitRequest, false);
			}
		}
		
		return result;
	}
	
	private String getFrameScriptCompletionProposals(String filePath, String buffer, int offset, boolean explicitRequest)
	{
		// The reshaped buffer is pushed again below, replacing the text stored by the caller's
		// first update, before the lookup runs with the frame-script flag true.
		buffer = FlashLookupManager.getManager().getBufferForThisCheck(buffer);
		String result = new String();
		
		if (openFileChanged(filePath, buffer)) result = FlashLookupManager.getManager().getCompletionProposals(filePath, buffer, offset, explicitRequest, true);
		
		return result;
	}
	
	public String getContextInformation(String filePath, String buffer, int offset, boolean explicitRequest)
	{
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		String result = new String();
		
		if (openFileChanged(filePath, buffer))
		{
			// Routes the same way as the completion variant: frame scripts take the
			// reshaped-buffer path, and other files are looked up with the flag false.
			boolean isFrameScript = FlashProjectManager.getManager().isFrameScript(filePath);
						
			if (isFrameScript)
			{
				result = getFrameScriptContextInformation(filePath, buffer, offset, explicitRequest);
			}
			else
			{
				result = FlashLookupManager.getManager().getContextInformation(filePath, buffer, offset, explicitRequest, false);
			}
		}
		
		return result;
	}
	
	private String getFrameScriptContextInformation(String filePath, String buffer, int offset, boolean explicitRequest)
	{
		// Uses the same reshaping as for completions; if the second update fails, an empty string
		// is returned.
		buffer = FlashLookupManager.getManager().getBufferForThisCheck(buffer);
		String result = new String();
		
		if (openFileChanged(filePath, buffer)) result = FlashLookupManager.getManager().getContextInformation(filePath, buffer, offset, explicitRequest, true);
		
		return result;
	}
	
	public String proposalInserted(String filePath, String buffer, int offset, int index)
	{
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		String result = new String();
		
		if (openFileChanged(filePath, buffer))
		{
			// Proposal insertion follows the same frame-script split, so both updates must succeed
			// before anything is inserted.
			boolean isFrameScript = FlashProjectManager.getManager().isFrameScript(filePath);
			
			if (isFrameScript)
			{
				result = getFrameScriptProposalInserted(filePath, buffer, offset, index);
			}
			else
			{
				result = FlashLookupManager.getManager().insertCompletionProposal(filePath, buffer, offset, index, false);
			}
		}
		
		return result;
	}
	
	private String getFrameScriptProposalInserted(String filePath, String buffer, int offset, int index)
	{
		// As with the other frame-script helpers, the lookup sees only the reshaped buffer, not
		// the one the caller supplied.
		buffer = FlashLookupManager.getManager().getBufferForThisCheck(buffer);
		String result = new String();
		
		if (openFileChanged(filePath, buffer)) result = FlashLookupManager.getManager().insertCompletionProposal(filePath, buffer, offset, index, true);
		
		return result;
	}
	
	public String getAutoImportProposal(String filePath, String buffer, int offset, int index)
	{
		if (FlashProjectManager.getManager().projectLoading()) return FlashProjectManager.getManager().notifyProjectLoading();
		if (FlashProjectManager.getManager().isFileInFlaggedProject(filePath)) return FlashProjectManager.getManager().notifyProjectFlagged();
		
		String result = new String();
		
		// Unlike the other buffer variants, auto-import has no frame-script branch and passes no
		// frame-script flag.
		if (openFileChanged(filePath, buffer))
		{
			result = FlashLookupManager.getManager().getAutoImportProposal(filePath, buffer, offset, index);
		}
		
		return result;
	}

	public boolean areBracesBalancedOrOverbalanced(String buffer)
	{
		// Works on the given text alone and skips the loading and flagged checks, so it answers
		// even while a project loads.
		return ScannerFactory.getBalancingScanner().areBracesBalancedOrOverbalanced(buffer);
	}
}
