/*
 * Checks that a DirectoryWatcher polling every second reports one file's creation, change and
 * deletion to an IFileListener, in that order, by recording each event as text.
 */
package com.adobe.flash.codemodel.authoring.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryWatcherTest
{
	@TempDir
	Path dir;

	private final List<String> events = new CopyOnWriteArrayList<String>();

	private void awaitEvents(int count) throws InterruptedException
	{
		// Waits at most 60 times 100 ms, about six seconds, so a missing event ends the wait and
		// the final assertion shows what did arrive.
		for (int i = 0; i < 60 && events.size() < count; i++)
			Thread.sleep(100);
	}

	@Test
	void reportsFilesAddedChangedAndDeleted() throws Exception
	{
		DirectoryWatcher watcher = new DirectoryWatcher(1);
		watcher.addListener(new IFileListener()
		{
			public void onStart(Object resource) { }
			public void onStop(Object resource) { }
			public void onAdd(Object resource) { events.add("add " + ((File) resource).getName()); }
			public void onChange(Object resource) { events.add("change " + ((File) resource).getName()); }
			// Deletions carry the path as a String, not a File, so only the name is taken from it.
			public void onDelete(Object resource) { events.add("delete " + new File((String) resource).getName()); }
		});
		File file = dir.resolve("A.as").toFile();
		watcher.addDirectory(dir.toString(), true);
		watcher.start();
		try
		{
			Files.write(file.toPath(), "package {}".getBytes());
			awaitEvents(1);
			// Moving the modification time five seconds ahead gives the watcher a change to see
			// without rewriting the file.
			file.setLastModified(file.lastModified() + 5000);
			awaitEvents(2);
			file.delete();
			awaitEvents(3);
		}
		finally
		{
			watcher.stop();
		}
		assertEquals(List.of("add A.as", "change A.as", "delete A.as"), events);
	}
}
