/*
 * Extends FileStore with per-file entries, a check for whether a stored file has changed,
 * file-change listener registration and a watching switch.
 */
package at.faw.alfresco.ezuno.common.store;

import java.io.File;
import java.util.Collection;

public interface WatchingFileStore extends FileStore {
	boolean hasChanged(String key);

	Collection<FileEntry> getFileEntries();
	
	FileEntry getFileEntry(File file);
	
	FileEntry getFileEntry(String key);
	
	void addFileChangeListener(FileChangeListener fileChangeListener);
	
	void removeFileChangeListener(FileChangeListener fileChangeListener);
	
	void setWatchingEnabled(boolean watchingEnabled);
	
	boolean isWatchingEnabled();
}
