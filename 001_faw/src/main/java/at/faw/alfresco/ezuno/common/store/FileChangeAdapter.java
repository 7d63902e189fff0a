/*
 * Contract for mapping a watch event on a store path to a FileChange; isAvailable tells whether
 * adapt applies to that event.
 */
package at.faw.alfresco.ezuno.common.store;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

public interface FileChangeAdapter<T extends WatchingFileStore> {

	public boolean isAvailable(T store, Path path, WatchEvent.Kind<Path> kind);
	
	public FileChange adapt(T store, Path path, WatchEvent.Kind<Path> kind);
	
	
}
