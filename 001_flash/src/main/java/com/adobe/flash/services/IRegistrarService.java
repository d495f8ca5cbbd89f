package com.adobe.flash.services;

/**
 * Code hinting for the authoring program: projects and their class paths, open files, and the
 * lookups on them. Lookups answer "*_1" while a project is loading and "*_2" for a file of a
 * project whose load failed.
 */
public interface IRegistrarService
{
	void initWorkspaceLocation(String workspaceLocation);

	/**
	 * The tests show that a cap of 0 makes loadProject return false and lookups answer "*_2".
	 */
	void initFileCap(int fileLimit);

	boolean isProjectRegistered(String projectLocation);

	/**
	 * With forceLoad false the tests see this return true while loading goes on, and lookups
	 * answer "*_1" meanwhile.
	 */
	boolean loadProject(String projectLocation, String classPathInfo, boolean forceLoad);

	boolean unloadProject(String projectLocation);

	boolean deleteProject(String projectLocation);

	boolean projectChanged(String projectLocation, String classPathInfo);

	boolean openFileInProject(String projectLocation, String itemLocation, boolean isFrameScript);

	boolean openFile(String filePath);

	boolean closeFile(String filePath);

	boolean diskFileChanged(String filePath);

	boolean openFileChanged(String filePath, String buffer);

	/**
	 * The overloads without a buffer read the text of the file opened with openFile.
	 */
	String getCompletionProposals(String filePath, int offset, boolean explicitRequest);

	String getContextInformation(String filePath, int offset, boolean explicitRequest);

	String proposalInserted(String filePath, int offset, int index);

	String getAutoImportProposal(String filePath, int offset, int index);

	String getCompletionProposals(String filePath, String buffer, int offset, boolean explicitRequest);

	String getContextInformation(String filePath, String buffer, int offset, boolean explicitRequest);

	String proposalInserted(String filePath, String buffer, int offset, int index);

	String getAutoImportProposal(String filePath, String buffer, int offset, int index);

	/**
	 * Braces inside strings and comments are not counted; extra closing braces still count as
	 * balanced.
	 */
	boolean areBracesBalancedOrOverbalanced(String buffer);
}
