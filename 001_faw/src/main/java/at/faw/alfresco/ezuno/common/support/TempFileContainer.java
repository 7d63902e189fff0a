package at.faw.alfresco.ezuno.common.support;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporary file container which supports automatic creation
 * and deletion of files.
 * 
 *
 */
public class TempFileContainer implements FileContainer {

	private static final Logger logger = LoggerFactory
			.getLogger(TempFileContainer.class);

	/** target folder this object manages */
	private File targetFolder;

	/** map with child containers. Key is the child directory name */
	private Map<String, FileContainer> childContainerMap = new HashMap<String, FileContainer>();

	/** maximum number of iteration for same base name */
	private int iterationMax = 10000;

	/** filter used during clean process. Is ANDed with other filters */
	private FileFilter cleanFilter;

	/**
	 * Creates a new file nanager for the provided folder.
	 * 
	 * @param targetFolder
	 *            target folder. mustn't be <code>null.</code>
	 * @throws IllegalArgumentException
	 *             if <code>targetFolder</code> is <code>null.</code>
	 */
	public TempFileContainer(File targetFolder) {
		super();
		// The field is assigned before the null check, but the exception still stops construction
		// before any directory is created.
		this.targetFolder = targetFolder;
		if (targetFolder == null) {
			throw new IllegalArgumentException("Target folder must not be null");
		}
		targetFolder.mkdirs();
		// Every existing file and subfolder under the target folder is removed here, with no age
		// filter. The clean filter is always null at this point, so setCleanFilter cannot protect
		// anything from this first clean.
		clean();
	}

	/**
	 * Sets a custom filter which combined with other filters determines which
	 * files are removed during clean process.
	 * 
	 * @param cleanFilter
	 *            filter or <code>null</code> if only the other filters are
	 *            applied during clean process.
	 */
	public void setCleanFilter(FileFilter cleanFilter) {
		this.cleanFilter = cleanFilter;
	}

	/**
	 * Sets the maximum number of iterations for getting a unique name of a file
	 * or folder. Default is 10000.
	 * 
	 * @param iterationMax
	 *            number of max iterations.
	 */
	public void setIterationMax(int iterationMax) {
		this.iterationMax = iterationMax;
	}

	/**
	 * Gets the maximum number of iterations for getting a unique name of a file
	 * or folder.
	 * 
	 * @return max number of iterations
	 */
	public int getIterationMax() {
		return iterationMax;
	}

	/**
	 * Gets the target folder this manager manages.
	 * 
	 * @return target folder
	 */
	protected File getTargetFolder() {
		return targetFolder;
	}

	/**
	 * Gets the (target) folder of this file container.
	 * 
	 * @return target folder
	 */
	@Override
	public File getFolder() {
		return getTargetFolder();
	}

	/**
	 * Creates a new file within this managers folder from the provided input
	 * stream
	 * 
	 * @param fileName
	 *            name of the file (without path)
	 * @param is
	 *            input stream
	 * @return newly created file
	 * @throws IllegalArgumentException
	 *             if <code>fileName</code> is blank.
	 */
	public File createFile(String fileName, InputStream is) throws IOException {
		File file = createFile(fileName);
		// The copy overwrites the empty file that createFile already made on disk to reserve the
		// name.
		FileUtils.copyInputStreamToFile(is, file);
		return file;
	}

	/**
	 * Creates a new unique file within this managers folder.
	 * 
	 * @param fileName
	 *            name of the file (without path)
	 * @return newly created file; the last tried name if no unique name could
	 *         be made within the maximum number of iterations.
	 * @throws IllegalArgumentException
	 *             if <code>fileName</code> is blank.
	 */
	public File createFile(String fileName) {
		if (StringUtils.isBlank(fileName)) {
			throw new IllegalArgumentException("File name must not be blank");
		}
		File targetFolder = getTargetFolder();
		targetFolder.mkdirs();
		// Example: if "report.pdf" is taken, the next tries are "report-1.pdf", then
		// "report-2.pdf". A name without an extension gives "notes-1.".
		String baseName = FilenameUtils.getBaseName(fileName);
		String extension = FilenameUtils.getExtension(fileName);
		File file = new File(targetFolder, fileName);
		int index = 1;
		// Each check also creates the file, so the returned file already exists and is empty. The
		// loop stops once index reaches iterationMax (9999 with the default 10000), and the last
		// tried name is returned even if it is taken.
		while (fileExists(file) && index < getIterationMax()) {
			StringBuilder sb = new StringBuilder(baseName);
			sb.append("-");
			sb.append(index);
			sb.append(".");
			sb.append(extension);
			file = new File(targetFolder, sb.toString());
			index++;
		}
		return file;
	}

	/**
	 * Checks whether there already exists a file at the provided
	 * {@link File#getAbsolutePath() path}.
	 * 
	 * @param file
	 *            file to check
	 * @return true if a file already exists at the provided path or an error
	 *         occurs, false otherwise
	 */
	protected boolean fileExists(File file) {
		if (file.exists()) {
			return true;
		} else {
			try {
				// createNewFile reserves the name atomically, so two callers cannot both get the
				// same free name. An I/O error counts as "taken", which moves the loop on to the
				// next name.
				return !file.createNewFile();
			} catch (IOException e) {
				return true;
			}
		}
	}

	/**
	 * Creates a new unique folder within this managers folder.
	 * 
	 * @return newly created folder
	 * @throws IOException
	 *             thrown by failure
	 */
	public File createFolder() throws IOException {
		// Random UUID names practically never collide, so the suffix loop is rarely needed.
		return createFolder(nextUniqueFolderName());
	}

	/**
	 * Creates a new folder within this managers folder.
	 * 
	 * @param folderName
	 *            name of folder
	 * @return newly created folder; the last tried name if no unique name could
	 *         be made within the maximum number of iterations.
	 * @throws IOException
	 *             thrown by failure
	 * @throws IllegalArgumentException
	 *             if <code>folderName</code> is blank.
	 */
	public File createFolder(String folderName) throws IOException {
		if (StringUtils.isBlank(folderName)) {
			throw new IllegalArgumentException("Folder name must not be blank");
		}
		File targetFolder = getTargetFolder();
		File file = new File(targetFolder, folderName);
		int index = 1;
		// Unlike files, folder names are only tested with exists() and not reserved, so "data"
		// becomes "data-1", "data-2" and so on. mkdirs runs only after the loop.
		while (file.exists() && index < getIterationMax()) {
			StringBuilder sb = new StringBuilder(folderName);
			sb.append("-");
			sb.append(index);
			file = new File(targetFolder, sb.toString());
			index++;
		}
		file.mkdirs();
		return file;
	}

	/**
	 * Gets a unique folder name in the form of a uuid string.
	 * 
	 * @return folder name in the form of a uuid string.
	 */
	protected String nextUniqueFolderName() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Deletes the complete content and the container itself.
	 */
	public void delete() {
		// deleteQuietly also returns false when the folder does not exist, so that case logs the
		// warning too.
		boolean deleted = FileUtils.deleteQuietly(getFolder());
		if (!deleted) {
			logger.warn("Container could not be deleted");
		}
	}

	/**
	 * Cleans the target folder of this container.
	 */
	public void clean() {
		clean(null);
	}

	/**
	 * Cleans the target folder of this container of all files and folders older
	 * than the provided date.
	 * 
	 * @param time
	 *            clean all files and folders older than this date or
	 *            <code>null</code> to skip this filter.
	 */
	public void clean(Date time) {
		// The true filter is the neutral start for the AND chain. With no clean filter and no
		// time, everything matches.
		IOFileFilter filter = FileFilterUtils.trueFileFilter();
		if (cleanFilter != null) {
			filter = filter.and(FileFilterUtils.asFileFilter(cleanFilter));
		}
		if (time != null) {
			// Only entries last modified no later than time pass this filter.
			filter = filter.and(FileFilterUtils.ageFileFilter(time));
		}
		try {
			File target = getTargetFolder();
			List<File> folders = new ArrayList<File>();

			// The walk includes the target folder itself and does not follow symbolic links. The filter is
			// applied to directories as well as files.
			int deletedFiles;
			try (Stream<Path> paths = PathUtils
					.walk(target.toPath(), filter, Integer.MAX_VALUE, false)) {
				deletedFiles = paths
					.map(path -> {
						return path.toFile();
					}).mapToInt(file -> {

						if (file.isDirectory()) {
							// do not delete folder immediately
							folders.add(file);
						} else {
							if (file.delete()) {
								logger.debug("Successfully deleted file: {}",
										file);
								return 1;
							} else {
								logger.warn("Failed to delete file: {}", file);
							}
						}
						return 0;
					}).sum();
			}

			// Reversing the list puts children before their parents, so the deepest folders are
			// deleted first. A folder that still holds files the filter skipped fails to delete,
			// and only a warning is logged.
			Collections.reverse(folders);
			int deletedfolders = folders.stream().mapToInt(folder -> {

				// The container's own folder is always kept, so the container stays usable after
				// cleaning.
				if (!folder.equals(target)) {
					if (folder.delete()) {
						logger.debug("Successfully deleted folder: {}", folder);
						return 1;
					} else {
						logger.warn("Failed to delete folder: {}", folder);
					}
				}
				return 0;
			}).sum();

		
			if (time != null) {
				logger.debug("Deleted {} files and {} folders older than {}: {}", deletedFiles, deletedfolders, time, target);
			} else {
				logger.debug("Deleted {} files and {} folders: {}", deletedFiles, deletedfolders, target);
			}

		} catch (IOException | UncheckedIOException e) {
			// Files and folders already deleted stay deleted. The failure is only logged, never
			// thrown.
			logger.warn("Failed cleaning {} caused by {}", getTargetFolder(),
					e.getMessage());
		}
	}

	/**
	 * Gets a file container which is a child file container of this manager.
	 * 
	 * @return child file container
	 */
	public FileContainer getChildFileContainer() {
		// Each call makes a new UUID-named child, and each one stays in the child map.
		return getChildFileContainer(nextUniqueFolderName());
	}

	/**
	 * Gets a file container which is a child file container of this manager
	 * with the provided name.
	 * 
	 * @return child file container
	 * @param name
	 *            name of child file container
	 */
	public FileContainer getChildFileContainer(String name) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException(
					"Child file container name must not be blank");
		}
		// Children are cached by name, so the same name always returns the same instance. The
		// first request for a name runs the child constructor, which cleans that subfolder's
		// existing content.
		FileContainer child = childContainerMap.get(name);
		if (child == null) {
			File childTargetFolder = new File(getTargetFolder(), name);
			TempFileContainer fileContainer = new TempFileContainer(
					childTargetFolder);
			child = fileContainer;
			childContainerMap.put(name, child);
		}
		return child;
	}

}
