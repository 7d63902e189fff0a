/*
 * Maps string keys to files in one store folder and keeps each key's file name in a
 * PropertiesStore cache. The create methods pick a free name in the folder, create the file or
 * directory, and then record the key-to-name pair. Lookups resolve the recorded name against the
 * folder and return null once the file is gone. clean and clear reconcile the folder and the cache
 * in both directions, and save hands off to the cache's own save.
 */
package at.faw.alfresco.ezuno.common.store;

import at.faw.alfresco.ezuno.application.properties.PropertiesStore;
import at.faw.alfresco.ezuno.application.properties.Property;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class FileSystemFileStore implements FileStore, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(FileSystemFileStore.class);
	
	/**
	 * Directory that every cached file name is resolved against; afterPropertiesSet checks it and
	 * creates it if missing.
	 */
	private File storeFolder;

	/**
	 * Holds the key to file-name pairs and is the only record of which files in the folder belong
	 * to which key.
	 */
	private PropertiesStore fileCache;
	
	@Required
	public void setStoreFolder(File storeFolder) {
		this.storeFolder = storeFolder;
	}
	
	protected File getStoreFolder() {
		return storeFolder;
	}
	
	@Required
	public void setFileCache(PropertiesStore fileCache) {
		this.fileCache = fileCache;
	}
	
	protected File toFile(String fileName) {
		return new File(storeFolder, fileName);
	}
	
	@Override
	public List<File> getFiles() {
		List<File> files = new ArrayList<>();
		Properties properties = fileCache.getProperties();
		for (String key : properties.stringPropertyNames()) {
			File file = getFile(key);
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}
	
	protected String getFileName(String key) {
		Property p = fileCache.getProperty(key);
		if (p == null) {
			return null;
		}
		return p.getValue();
	}

	
	@Override
	public File getFile(String key) {
		String fileName = getFileName(key);
		if (fileName == null) {
			return null;
		}
		File file = toFile(fileName);
		return file.exists() ? file : null;
	}

	@Override
	public File createFile(String key, String fileName, String title, FileType type) throws IOException {
		// If 'Reports' and 'Reports (1)' exist, the loop tries 'Reports (1)' and then 'Reports
		// (2)', which is free. It stops at index 10000 either way and keeps the last candidate.
		if (FileType.FOLDER.equals(type)) {
			File file = new File(storeFolder, fileName);
			int index = 1;
			// make directory unique by appending an index
			while (file.exists() && index < 10000) {
				StringBuilder sb = new StringBuilder();
				sb.append(fileName);
				sb.append(" ");
				sb.append("(" + index + ")");
				file = new File(storeFolder, sb.toString());
				index++;
			}

			file.mkdir();

			// The final name from file.getName() is stored rather than fileName, so the cache
			// records the suffixed name that was actually used.
			fileCache.setProperty(Property.createPersistent(key, file.getName()));

			return file;

		} else {
			// Every non-folder type becomes an empty file through the stream overload with a null
			// stream.
			return createFile(key, fileName, title, (InputStream) null);
		}
	}
	

	@Override
	public File createFile(String key, String fileName, String title, InputStream is) throws IOException {
		// Base name and extension are split so the index goes before the extension: 'a.txt'
		// becomes 'a (1).txt', and a name with no extension gets no trailing dot.
		String baseName = FilenameUtils.getBaseName(fileName);
		String extension = FilenameUtils.getExtension(fileName);

		File file = new File(storeFolder, fileName);
		int index = 1;
		// make filename unique by appending an index
		while (file.exists() && index < 500) {
			StringBuilder sb = new StringBuilder();
			sb.append(baseName);
			sb.append(" ");
			sb.append("(" + index + ")");
			if (!StringUtils.isBlank(extension)) {
				sb.append(".");
				sb.append(extension);
			}
			file = new File(storeFolder, sb.toString());
			index++;
		}

		// A null stream creates an empty file; otherwise the stream's bytes are copied into the
		// chosen file.
		if (is != null) {
			FileUtils.copyInputStreamToFile(new BufferedInputStream(is), file);
		} else {
			file.createNewFile();
		}

		fileCache.setProperty(Property.createPersistent(key, file.getName()));

		return file;
	}

	@Override
	public boolean removeFile(String key) {
		String fileName = getFileName(key);
		if (fileName == null) {
			fileCache.removeProperty(key);
			return false;
		}
		fileCache.removeProperty(key);

		File file = toFile(fileName);
		return FileUtils.deleteQuietly(file);
	}
	
	@Override
	public boolean containsFile(String key) {
		String fileName = getFileName(key);
		if (fileName == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public String getKey(File file) {
		if (file == null) {
			return null;
		}
		
		String name = file.getName();
		
		Properties properties = fileCache.getProperties();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			Object value = entry.getValue();
			if (Objects.equals(value, name)) {
				return (String) entry.getKey();
			}
		}
		
		return null;
	}

	@Override
	public void update(String key) {}
	
	@Override
	public void save() {
		fileCache.save();
	}

	@Override
	public void clean() {
		sync(false);
	}
	
	@Override
	public void clear() {
		sync(true);
	}
	
	/**
	 * The first pass deletes top-level files not named in the cache, or every file when clear is
	 * set. The second pass drops entries whose file no longer exists, so after a clear the cache
	 * ends up empty too. Folders are listed and deleted like files.
	 */
	protected void sync(boolean clear) {
		logger.info("Synchronizing store...");
		int cleaned = 0;
		Properties props = fileCache.getProperties();
		{
			if (storeFolder.exists()) {
				for (File file : storeFolder.listFiles()) {
					if (clear || !props.containsValue(file.getName())) {
						logger.info("The file \"{}\" is not available in the cache, deleting file...", file.getName());
						if (FileUtils.deleteQuietly(file)) {
							cleaned++;
						}
					}
				}
			}
		}
		logger.info("Files deleted: {}", cleaned);
		cleaned = 0;
		{
			// Walks a snapshot of the entries, because cache entries are removed inside the loop.
			List<Map.Entry<Object, Object>> entries = new ArrayList<>(props.entrySet());
			for (Map.Entry<Object, Object> entry : entries) {
				if (entry != null) {
					String key = (String) entry.getKey();
					String fileName = (String) entry.getValue();
					if (key != null && fileName != null) {				
						File file = toFile(fileName);
						if (!file.exists()) {
							fileCache.removeProperty(key);
							cleaned++;
						}
					}
				}
			}
		}
		logger.info("Cache entries deleted: {}", cleaned);
		logger.info("Synchronised store");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Rejects a null path or a regular file, then creates any missing directories and checks
		// again, which catches a path that mkdirs could not create.
		if (storeFolder == null || storeFolder.isFile()) {
			throw new IllegalArgumentException("Store folder has to be a valid directory");
		}
		storeFolder.mkdirs();
		if (!storeFolder.isDirectory()) {
			throw new IllegalArgumentException("Store folder has to be a valid directory");
		}
	}


}
