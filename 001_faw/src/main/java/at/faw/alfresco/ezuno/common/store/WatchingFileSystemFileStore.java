/*
 * Keeps files in a store folder and records each key's FileEntry (normalized name, title,
 * timestamp) in a MapDB hash map persisted in a cache file. An in-memory secondary index maps file
 * names back to keys. Names pass through the NormalizationStrategy before they are stored or
 * looked up, so createFile and getKey agree on spelling. init opens or creates the map and binds
 * the index; when watching is enabled it also starts a directory watcher whose events reach
 * listeners through the FileChangeAdapter. save commits the DB, and a failure while opening the DB
 * backs everything up and retries once.
 */
package at.faw.alfresco.ezuno.common.store;

import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.common.support.FileSupport;
import at.faw.alfresco.ezuno.common.watcher.DirectoryWatcherWorker;
import at.faw.alfresco.ezuno.service.NormalizationStrategy;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.mapdb.Bind;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.HTreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class WatchingFileSystemFileStore implements WatchingFileStore, InitializingBean, DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(WatchingFileSystemFileStore.class);
	
	private List<FileChangeListener> fileChangeListeners;

	private File storeFolder;

	private File cacheFolder;

	private String cacheFileName;

	private DirectoryWatcherWorker watcher;

	/**
	 * Primary map from key to FileEntry, stored in db under 'filekeymap'; FileEntrySerializer is
	 * attached only when the map is first created.
	 */
	private HTreeMap<String, FileEntry> fileKeyMap;
	/**
	 * Holds (file name, key) tuples that Bind.secondaryKey keeps in step with fileKeyMap; the set
	 * lives only in memory and is not stored in db.
	 */
	private NavigableSet<Fun.Tuple2<String, String>> fileNameSet;
	private DB db;

	/**
	 * Turns raw watch events into FileChange objects; init sets it to a DefaultFileChangeAdapter
	 * when none was given.
	 */
	private FileChangeAdapter<WatchingFileStore> fileChangeAdapter;
	
	/**
	 * init reads it to decide whether to start the watcher, and fileChanged reads it to drop
	 * events. Turning it off later silences notifications but does not stop a watcher that is
	 * already running.
	 */
	private boolean watchingEnabled = true;

	/**
	 * When true, deletes that are not forced are first tried as a move to the trash through
	 * FileSupport.
	 */
	private boolean deleteToTrash = false;

	private NormalizationStrategy normalizationStrategy;

	public WatchingFileSystemFileStore() {
		fileChangeListeners = new ArrayList<>();
		// Base name of the MapDB file in cacheFolder; backup copies every cache-folder file whose
		// name starts with it.
		cacheFileName = "filestore";
	}
	
	public void setDeleteToTrash(boolean deleteToTrash) {
		this.deleteToTrash = deleteToTrash;
	}

	public boolean isDeleteToTrash() {
		return deleteToTrash;
	}
	
	@Override
	public void setWatchingEnabled(boolean watchingEnabled) {
		this.watchingEnabled = watchingEnabled;
	}
	
	@Override
	public boolean isWatchingEnabled() {
		return watchingEnabled;
	}
	
	@Required
	public void setStoreFolder(File storeFolder) {
		this.storeFolder = storeFolder;
	}

	protected File getStoreFolder() {
		return storeFolder;
	}
	
	@Required
	public void setCacheFolder(File cacheFolder) {
		this.cacheFolder = cacheFolder;
	}

	public void setNormalizationStrategy(NormalizationStrategy normalizationStrategy) {
		this.normalizationStrategy = normalizationStrategy;
	}
	
	protected NormalizationStrategy getNormalizationStrategy() {
		return normalizationStrategy;
	}
	
	public void setFileChangeAdapter(FileChangeAdapter<WatchingFileStore> fileChangeAdapter) {
		this.fileChangeAdapter = fileChangeAdapter;
	}
	
	protected File getCacheFolder() {
		return cacheFolder;
	}

	public void setCacheFileName(String cacheFileName) {
		this.cacheFileName = cacheFileName;
	}

	protected String getCacheFileName() {
		return cacheFileName;
	}

	/**
	 * Null for an unknown key; the returned file may not exist.
	 */
	protected File toFileInStoreForKey(String key) {
		FileEntry entry = fileKeyMap.get(key);
		if (entry != null) {
			return toFileInStore(entry);
		}
		return null;
	}
	
	protected File toFileInStore(FileEntry entry) {
		return new File(getStoreFolder(), entry.getFileName());
	}
	
	protected File toFileInStoreForName(String fileName) {
		return new File(getStoreFolder(), toStoreFileName(fileName));
	}
	
	protected String toStoreFileName(File file) {
		return toStoreFileName(file.getName());
	}
	
	/**
	 * Every stored or looked-up name passes through here, so names in the map and names from disk
	 * are normalized the same way.
	 */
	protected String toStoreFileName(String fileName) {
		return getNormalizationStrategy().normalize(fileName);
	}
	
	@Override
	public File createFile(String key, String fileName, String title, FileType type) throws IOException {
		if (FileType.FOLDER.equals(type)) {
			// The name is normalized before a free name is chosen. The entry then stores the
			// normalized form of the final, possibly suffixed, name so that getKey can find it
			// from the on-disk file.
			fileName = toStoreFileName(fileName);
			File storeFolder = getStoreFolder();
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
			// The timestamp is the folder's lastModified right after mkdir; hasChanged later
			// compares the current value against it.
			FileEntry entry = new FileEntry(key, toStoreFileName(file), title, file.lastModified());
			fileKeyMap.put(key, entry);
			return file;

		} else {
			return createFile(key, fileName, title, (InputStream) null);
		}
	}

	@Override
	public File createFile(String key, String fileName, String title, InputStream is) throws IOException {
		fileName = toStoreFileName(fileName);
		String baseName = FilenameUtils.getBaseName(fileName);
		String extension = FilenameUtils.getExtension(fileName);

		File storeFolder = getStoreFolder();

		File file = new File(storeFolder, fileName);
		int index = 1;
		// make filename unique by appending an index
		while (file.exists() && index < 10000) {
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

		if (is != null) {
			FileUtils.copyInputStreamToFile(new BufferedInputStream(is), file);
		} else {
			file.createNewFile();
		}

		// lastModified is recorded after the write, so a freshly created file counts as unchanged
		// until it is modified again.
		FileEntry entry = new FileEntry(key, toStoreFileName(file), title, file.lastModified());
		fileKeyMap.put(key, entry);
		return file;
	}

	@Override
	public List<File> getFiles() {
		List<File> files = new ArrayList<>();
		Set<String> keys = fileKeyMap.keySet();
		for (String key : keys) {
			File file = getFile(key);
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public File getFile(String key) {
		File file = toFileInStoreForKey(key);
		if (file != null && file.exists()) {
			return file;
		}
		return null;
	}

	@Override
	public boolean removeFile(String key) {
		FileEntry entry = fileKeyMap.remove(key);
		if (entry != null) {
			File file = toFileInStore(entry);
			if (file != null) {
				if (!delete(file, !hasChanged(entry))) {
					try {
						file.setReadOnly();
					} catch (Exception e) {
						// ignore
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void update(String key) {
		synchronized (this) {
			FileEntry entry = fileKeyMap.get(key);
			if (entry != null) {
				File file = toFileInStore(entry);
				if (file != null) {
					fileKeyMap.remove(key);
					entry = new FileEntry(entry.getKey(), entry.getFileName(), entry.getTitle(), file.lastModified());
					fileKeyMap.put(key, entry);
				}
			}
		}
	}

	@Override
	public boolean containsFile(String key) {
		// Needs the file to exist on disk, not just a map entry.
		return getFile(key) != null;
	}

	@Override
	public Collection<FileEntry> getFileEntries() {
		// Returns the map's values view, not a copy.
		return fileKeyMap.values();
	}

	@Override
	public String getKey(File file) {
		// Normalizes the bare name and looks it up in the secondary index. Fun.filter yields the
		// keys of tuples whose name matches, so if names repeat, the first key in the set's order
		// wins.
		String fileName = toStoreFileName(file);

		Iterator<String> iterator = Fun.filter(fileNameSet, fileName).iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}

		return null;
	}

	@Override
	public void save() {
		// Commits pending map changes to the cache file.
		db.commit();
	}

	@Override
	public void clean() {
		sync(false);
		save();
	}
	
	@Override
	public void clear() {
		sync(true);
		save();
	}
	
	/**
	 * The first pass deletes every top-level folder entry that has no key, or every entry when
	 * clear is set. Unkeyed files and changed keyed files get force false and may go to the trash;
	 * unchanged keyed files are deleted outright. The second pass collects keys whose entry is
	 * null or whose file is missing and removes them after the loop, so the map is not modified
	 * while it is being iterated.
	 */
	protected void sync(boolean clear) {
		logger.info("Synchronizing store...");
		int cleaned = 0;
		File storeFolder = getStoreFolder();
		{
			if (storeFolder.exists()) {
				for (File file : storeFolder.listFiles()) {

					String key = getKey(file);
					if (clear || key == null) {
						logger.info("The file \"{}\" is not available in the cache, deleting file...", file.getName());
						boolean force = key == null ? false : !hasChanged(key);
						if (delete(file, force)) {
							cleaned++;
						}
					}
				}
			}
		}
		logger.info("Files deleted: {}", cleaned);
		
		Set<String> keysToDelete = new HashSet<>();
		for (Map.Entry<String, FileEntry> entry : fileKeyMap.entrySet()) {
			if (entry != null) {
				String key = entry.getKey();
				FileEntry fileEntry = entry.getValue();
				if (fileEntry == null || getFile(key) == null) {	
					keysToDelete.add(key);
				}
			}
		}
		for (String key : keysToDelete) {
			fileKeyMap.remove(key);
		}
		logger.info("Cache entries deleted: {}", keysToDelete.size());
		logger.info("Synchronised store");
	}

	protected boolean delete(File file, boolean force) {	
		// The trash is tried only when deleteToTrash is set and force is false. If moveToTrash
		// returns false, the file is deleted permanently instead, so a true result does not say
		// which of the two happened.
		if (isDeleteToTrash() && !force && FileSupport.moveToTrash(file)) {
			return true;
		} else {
			return FileUtils.deleteQuietly(file);
		}
	}

	@Override
	public boolean hasChanged(String key) {
		FileEntry entry = fileKeyMap.get(key);
		return hasChanged(entry);
	}

	protected boolean hasChanged(FileEntry entry) {
		// True only when the file's lastModified is strictly later than the recorded time. A
		// missing file reports lastModified 0, so it never counts as changed, and an unknown key
		// counts as unchanged.
		if (entry == null) {
			return false;
		} else {
			File file = toFileInStore(entry);
			if (file == null) {
				return false;
			} else {
				if (entry.getCreationTime() < file.lastModified()) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	@Override
	public void addFileChangeListener(FileChangeListener fileChangeListener) {
		// Null and already-registered listeners are ignored.
		if (fileChangeListener != null && !fileChangeListeners.contains(fileChangeListener)) {
			fileChangeListeners.add(fileChangeListener);
		}
	}

	@Override
	public void removeFileChangeListener(FileChangeListener fileChangeListener) {
		fileChangeListeners.remove(fileChangeListener);
	}

	protected void notifyFileChanged(FileChange fileChange) {
		logger.debug("File changed in store: {} ", fileChange);
		// Listeners are called in registration order on the calling thread; an exception from one
		// of them skips the rest.
		for (FileChangeListener fileChangeListener : fileChangeListeners) {
			fileChangeListener.fileChanged(fileChange);
		}
	}

	@Override
	public void destroy() throws Exception {
		// Stops the watcher, if init started one, before closing the DB.
		if (watcher != null) {
			watcher.cancel(true);
		}
		db.close();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init(true);
	}

	/**
	 * allowBackupAndRestore is true only on the first attempt. Any Throwable while opening the DB
	 * closes it, moves the cache files and the whole store folder into a backup, and calls
	 * init(false). That second call recreates the folder with mkdirs and rethrows if it fails
	 * again. Validation errors before the DB block are never retried.
	 */
	protected void init(boolean allowBackupAndRestore) throws IOException {

		if (fileChangeAdapter == null) {
			fileChangeAdapter = new DefaultFileChangeAdapter();
		}

		Objects.requireNonNull(getNormalizationStrategy(), "The normalization strategy must be specified");

		File storeFolder = getStoreFolder();
		if (storeFolder == null) {
			throw new IllegalArgumentException("Store folder has to be specified");
		}
		storeFolder.mkdirs();
		if (!storeFolder.isDirectory()) {
			throw new IllegalArgumentException("Store folder has to be a valid directory: " + storeFolder);
		}

		File cacheFolder = getCacheFolder();
		if (cacheFolder == null) {
			throw new IllegalArgumentException("Cache folder has to be specified");
		}
		cacheFolder.mkdirs();
		if (!cacheFolder.isDirectory()) {
			throw new IllegalArgumentException("Cache folder has to be a valid directory: " + cacheFolder);
		}

		File cacheFile = new File(cacheFolder, getCacheFileName());
		
		try {
			@SuppressWarnings("rawtypes")
			DBMaker<?> maker = DBMaker.newFileDB(cacheFile);
			maker = maker.closeOnJvmShutdown();
			db = maker.make();

			if (!db.exists("filekeymap")) {
				fileKeyMap = db.createHashMap("filekeymap").valueSerializer(new FileEntrySerializer()).make();
			} else {
				fileKeyMap = db.getHashMap("filekeymap");
			}
			fileNameSet = new TreeSet<Fun.Tuple2<String, String>>();

			// secondary index: file name -> key
			Bind.secondaryKey(fileKeyMap, fileNameSet, new Fun.Function2<String, String, FileEntry>() {
				@Override
				public String run(String key, FileEntry value) {
					return value == null ? null : value.getFileName();
				}
			});
		} catch (Throwable e) {
			if (allowBackupAndRestore) {
				logger.error("Error loading file store cache DB, starting backup and reinitialization", e);
				if (db != null && !db.isClosed()) {
					db.close();
				}
				backup(true);
				logger.info("Backup of file store finished, starting reinitialization");
				init(false);
				return;
			} else {
				throw e;
			}
		}
		if (isWatchingEnabled()) {
			// Watch events on the store folder are forwarded to fileChanged on this instance.
			watcher = new DirectoryWatcherWorker(storeFolder.toPath()) {
				@Override
				protected void changed(Path path, WatchEvent.Kind<Path> kind) {
					WatchingFileSystemFileStore.this.fileChanged(path, kind);
				}
			};
			watcher.execute();
		}
	}

	public void backup() {
		try {
			// The public variant copies without deleting anything and wraps an IOException in
			// ApplicationException.
			backup(false);
		} catch (IOException e) {
			throw new ApplicationException("Error performing file store backup", e);
		}
	}

	/**
	 * Copies every cache-folder file whose name starts with cacheFileName, then the whole store
	 * folder, into cacheFolder/Backup under a folder named from the current time to the second.
	 * With delete set, it also removes each copied cache file and the store folder.
	 */
	protected void backup(boolean delete) throws IOException {
	
		logger.info("Starting backup of file store...");
		
		File cacheFolder = getCacheFolder();
		File backupBaseFolder = new File(getCacheFolder(), "Backup");
		String backupFolderName = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		File backupFolder = new File(backupBaseFolder, backupFolderName);
		
		logger.info("Starting backup of cache DB {} to {}", storeFolder, backupFolder);
		
	    // FalseFileFilter for directories keeps the listing at the cache folder's top level, so
	    // the Backup subfolder is not copied into itself.
	    Collection<File> cacheFiles = FileUtils.listFiles(cacheFolder, new PrefixFileFilter(getCacheFileName()), FalseFileFilter.FALSE);
	    
	    for (File file : cacheFiles) {
			FileUtils.copyFileToDirectory(file, backupFolder);
			if (delete) {
				logger.info("Deleting cache DB file {}", file);
				FileUtils.deleteQuietly(file);
			}
	    }
			
	    File storeFolder = getStoreFolder();
		logger.info("Starting backup of store folder {} to {}", storeFolder, backupFolder);
		
		FileUtils.copyDirectoryToDirectory(storeFolder, backupFolder);
		if (delete) {
			logger.info("Deleting store folder {}", storeFolder);
			FileUtils.deleteDirectory(storeFolder);
		}
	}

	@Override
	public FileEntry getFileEntry(File file) {
		// Resolves the key through the normalized-name index, then reads the entry from the
		// primary map.
		String key = getKey(file);
		return fileKeyMap.get(key);
	}

	@Override
	public FileEntry getFileEntry(String key) {
		return fileKeyMap.get(key);
	}

	protected void fileChanged(Path path, WatchEvent.Kind<Path> kind) {
		logger.debug("File modification in store: {} - {}", kind, path);
		// Events are dropped while watching is disabled or when the adapter reports the path as
		// unavailable; a null result from adapt is dropped too.
		if (isWatchingEnabled() && fileChangeAdapter.isAvailable(this, path, kind)) {
			FileChange fileChange = fileChangeAdapter.adapt(this, path, kind);
			if (fileChange != null) {
				notifyFileChanged(fileChange);
			}
		}
	}

}
