package at.faw.alfresco.ezuno.common.store;

import at.faw.alfresco.ezuno.application.events.EventSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A store containing an underlying directory.
 * All object contained in this store are synchronized with the underlying filesystem.
 * 
 */
public interface FileStore extends EventSource {

	
	/**
	 * Chooses between a plain file and a folder for the createFile overload that takes no content.
	 */
	public enum FileType {
		FILE,
		FOLDER
	}

	
	File createFile(String key, String fileName, String title, FileType type) throws IOException;
	
	
	File createFile(String key, String fileName, String title, InputStream content) throws IOException;
	
	
	List<File> getFiles();
	
	
	/**
	 * Files are addressed by key; getKey maps a file back to that key.
	 */
	File getFile(String key);
	
	
	boolean removeFile(String key);

	
	boolean containsFile(String key);
	
	
	String getKey(File file);

	
	void update(String key);
	
	
	void save();
	
	
	void clean();

	
	void clear();
	
}
