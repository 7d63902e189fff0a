/*
 * Turns a file watch event into a FileChange for a WatchingFileStore, or null when the event is to
 * be ignored. isAvailable accepts every event; adapt delegates to doAdapt, logs any exception and
 * returns null instead of throwing. Create and modify events count only for existing paths that
 * the store knows and that were last modified after the entry's creation time. Delete events count
 * for any path the store knows, and other event kinds give null.
 */
package at.faw.alfresco.ezuno.common.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFileChangeAdapter implements FileChangeAdapter<WatchingFileStore> {

	private static final Logger logger = LoggerFactory.getLogger(DefaultFileChangeAdapter.class);
	
	@Override
	public boolean isAvailable(WatchingFileStore store, Path path, WatchEvent.Kind<Path> kind) {
		return true;
	}


	@Override
	public FileChange adapt(WatchingFileStore store, Path path, WatchEvent.Kind<Path> kind) {
		try {
			return doAdapt(store, path, kind);
		} catch (Exception e) {
			logger.warn("Error adapting file change caused by " + e.getMessage(), e);
		}
		
		return null;
	}

	
	protected FileChange doAdapt(WatchingFileStore store, Path path, WatchEvent.Kind<Path> kind) throws IOException {
		if (StandardWatchEventKinds.ENTRY_CREATE == kind) {
        	if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        		return null;
    		}
        	
        	File file = path.toFile();
        	
        	FileEntry entry = store.getFileEntry(file);
        	// The store's own writing of the file is created too; as below, only a file written
        	// after the entry's creation time (e.g. an editor's save by rename) counts.
        	if (entry != null && entry.getCreationTime() < file.lastModified()) 
        		return new FileChange(entry, FileChangeType.CREATE);    		      	
    	} else if (StandardWatchEventKinds.ENTRY_DELETE == kind) {
    		// Existence is not checked here, since the file is already gone when a delete event is
    		// handled; the lookup goes by the file path alone.
    		File file = path.toFile();
    		FileEntry entry = store.getFileEntry(file);
    		
    		if (entry != null)
    			return new FileChange(entry, FileChangeType.DELETE);   		
    	} else if (StandardWatchEventKinds.ENTRY_MODIFY == kind) {
    		// The file may have been removed between the event and its handling; without this
    		// check a vanished file could be reported as modified.
    		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        		return null;
    		}
    		
    		File file = path.toFile();
    		if (file.exists()) {
	    		FileEntry entry = store.getFileEntry(file);  		
	    		if (entry != null) {
	    			// The comparison is strict: with creationTime 1000 and lastModified 1000 no
	    			// change is reported, while lastModified 1001 gives MODIFY.
	    			if (entry.getCreationTime() < file.lastModified()) {
	    				return new FileChange(entry, FileChangeType.MODIFY);
	    			}
	    		}
    		}
    	}

		
		return null;		
	}
	
	
}
