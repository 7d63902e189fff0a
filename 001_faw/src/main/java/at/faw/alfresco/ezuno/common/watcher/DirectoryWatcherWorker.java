package at.faw.alfresco.ezuno.common.watcher;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one directory (not its sub directories) for files that are created, modified or
 * deleted, and reports each change with the full path of the file to {@link #changed(Path,
 * WatchEvent.Kind)}, on the worker's background thread. Started with {@link #execute()}, it runs
 * until it is cancelled (with interruption) or the directory can no longer be watched.
 */
public abstract class DirectoryWatcherWorker extends SwingWorker<Void, Void> {
	private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcherWorker.class);

	private final Path directory;

	public DirectoryWatcherWorker(Path directory) {
		this.directory = directory;
	}

	public Path getDirectory() {
		return directory;
	}

	@Override
	protected Void doInBackground() throws IOException {
		try (WatchService watchService = directory.getFileSystem().newWatchService()) {
			directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			logger.debug("Watching directory {}", directory);
			while (!isCancelled()) {
				WatchKey key = watchService.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						logger.warn("Changes in directory {} were lost", directory);
						continue;
					}
					@SuppressWarnings("unchecked")
					WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
					Path path = directory.resolve(pathEvent.context());
					try {
						changed(path, pathEvent.kind());
					} catch (RuntimeException e) {
						logger.error("Error handling change " + pathEvent.kind() + " of " + path, e);
					}
				}
				// An invalid key means the directory is gone.
				if (!key.reset()) {
					logger.warn("Directory {} can no longer be watched", directory);
					break;
				}
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			logger.debug("Stopped watching directory {}", directory);
		}
		return null;
	}

	/**
	 * A failure to watch the directory (e.g. it does not exist) is logged.
	 */
	@Override
	protected void done() {
		if (!isCancelled()) {
			try {
				get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				logger.error("Error watching directory " + directory, e.getCause());
			}
		}
	}

	/**
	 * Called for each change.
	 * 
	 * @param path the file that changed
	 * @param kind {@link StandardWatchEventKinds#ENTRY_CREATE}, {@link StandardWatchEventKinds#ENTRY_MODIFY} or
	 *        {@link StandardWatchEventKinds#ENTRY_DELETE}
	 */
	protected abstract void changed(Path path, WatchEvent.Kind<Path> kind);
}
