package com.adobe.flash.codemodel.authoring.filesystem;

import com.adobe.flash.codemodel.authoring.project.FlashProjectManager;

import java.io.File;
import java.util.Vector;

/**
 * Hands the files the directory watcher finds added or changed on disk (File) and deleted (their
 * path) to the project manager, which has them read again or dropped.
 */
public class FileListener implements IFileListener
{
	public void onStart(Object resource)
	{
		// nothing to prepare
	}

	public void onStop(Object resource)
	{
		// nothing to release
	}

	public void onAdd(Object resource)
	{
		// An addition is handled exactly like a change.
		onChange(resource);
	}

	public void onChange(Object resource)
	{
		Vector<File> files = new Vector<File>(1);
		// Add and change must pass a File and delete a String path; any other type throws
		// ClassCastException.
		files.add((File) resource);
		FlashProjectManager.getManager().fileChanged(files);
	}

	public void onDelete(Object resource)
	{
		FlashProjectManager.getManager().fileRemoved((String) resource);
	}
}
