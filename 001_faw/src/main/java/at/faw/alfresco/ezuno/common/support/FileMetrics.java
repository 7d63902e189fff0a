/*
 * Counts files, folders and total bytes. It can count over remote element references or over local
 * file trees walked with Files.walkFileTree. One instance keeps running totals: the visit
 * overloads add to them for documents, folders and sites before passing on to the superclass,
 * while preVisitDirectory and visitFile add to them during a walk, using an optional path filter.
 * The static getMetrics helpers build a fresh instance, feed every non-null input through it and
 * return it even when an exception stopped the run early, so the totals may be partial.
 */
package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;

import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMetrics extends FileAndReferenceVisitor
{
	private static final Logger logger = LoggerFactory.getLogger(FileMetrics.class);

	/**
	 * Totals start at zero or at the values given to a constructor and are only ever increased;
	 * the int counts wrap past Integer.MAX_VALUE.
	 */
	private int fileCount;
	private int folderCount;
	private long byteCount;

	/**
	 * A null filter accepts every path, the same as ACCEPT_ALL.
	 */
	private FileMetricsFilter filter;

	public FileMetrics()
	{
		this(null);
	}

	public FileMetrics(FileMetricsFilter aFilter)
	{
		this(aFilter, 0, 0);
	}

	/**
	 * Seeds the totals, e.g. to continue a count from an earlier run.
	 */
	public FileMetrics(int aFileCount, long aByteCount)
	{
		this(ACCEPT_ALL, aFileCount, aByteCount);
	}

	/**
	 * The folder count is not seeded and always starts at zero.
	 */
	public FileMetrics(FileMetricsFilter aFilter, int aFileCount, long aByteCount)
	{
		super();

		filter = aFilter;

		fileCount = aFileCount;
		byteCount = aByteCount;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public int getFolderCount()
	{
		return folderCount;
	}

	public long getByteCount()
	{
		return byteCount;
	}

	@Override
	public void visit(DocumentReference aDocument)
	{
		if(aDocument != null)
		{
			fileCount++;
			// The size comes from the reference itself, not from anything on disk.
			byteCount = byteCount + aDocument.getSize();
		}

		super.visit(aDocument);
	}

	@Override
	public void visit(FolderReference aFolder)
	{
		if(aFolder != null)
		{
			folderCount++;
		}

		super.visit(aFolder);
	}

	@Override
	public void visit(SiteReference aSite)
	{
		if(aSite != null)
		{
			// A site is counted the same way as a folder.
			folderCount++;
		}

		super.visit(aSite);
	}

	/**
	 * An accepted directory is counted as a folder; a rejected directory has its whole subtree
	 * skipped.
	 */
	@Override
	public FileVisitResult preVisitDirectory(Path aDir, BasicFileAttributes aAttrs) throws IOException
	{
		if(aDir == null || aAttrs == null)
		{
			return FileVisitResult.SKIP_SUBTREE;
		}

		if(filter != null && !filter.accept(aDir, aAttrs))
		{
			return FileVisitResult.SKIP_SUBTREE;
		}

		// The starting directory of a walk also passes through here, so walking a single empty
		// directory gives one folder.
		folderCount++;

		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path aFile, BasicFileAttributes aAttrs) throws IOException
	{
		if(aFile == null || aAttrs == null)
		{
			return FileVisitResult.CONTINUE;
		}

		if(filter == null || filter.accept(aFile, aAttrs) == true)
		{
			// A directory handed to visitFile counts as a folder; anything else adds one file and
			// its size.
			if(aAttrs.isDirectory())
			{
				folderCount++;
			}
			else
			{
				byteCount += aAttrs.size();
				fileCount++;
			}
		}

		return FileVisitResult.CONTINUE;
	}

	public interface FileMetricsFilter
	{
		public boolean accept(Path aPath, BasicFileAttributes aAttrs);
	}

	//
	// C L A S S infrastructure for integration with standard java.io.*
	//

	/**
	 * Own file filter
	 */
	protected static class FileMetricsFilterImpl implements FileMetricsFilter
	{
		private FileFilter fileFilter;

		public FileMetricsFilterImpl(FileFilter aFileFilter)
		{
			fileFilter = aFileFilter;
		}

		@Override
		public boolean accept(Path aPath, BasicFileAttributes aAttrs)
		{
			boolean result;

			//FIXME: This is a bit impractical to always convert to java.io.File to be able to use certain filters
			File file = aPath.toFile();

			// A null FileFilter accepts everything.
			if(fileFilter == null || fileFilter.accept(file) == true)
			{
				result = true;
			}
			else
			{
				result = false;
			}

			return result;
		}
	}

	public static final FileMetricsFilter ACCEPT_ALL = new FileMetricsFilter()
	{
		@Override
		public boolean accept(Path aPath, BasicFileAttributes aAttrs)
		{
			return true;
		}
	};

	public static FileMetrics getMetrics(Collection<ElementReference> aElements)
	{
		return getMetrics(aElements.toArray(new ElementReference[aElements.size()]));
	}

	public static FileMetrics getMetrics(ElementReference... aElements)
	{
		// No filter is used for references: every non-null element is counted.
		FileMetrics metrics = new FileMetrics();

		if(ArrayUtils.isEmpty(aElements) == true)
		{
			return metrics;
		}

		try
		{
			// An exception from any element ends the loop and is only logged; elements counted
			// before it stay in the totals.
			for(ElementReference element : aElements)
			{
				if(element != null)
				{
					element.accept(metrics);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error calculating metrics", e);
		}

		return metrics;
	}

	public static FileMetrics getMetrics(File[] aFiles, FileFilter aFileFilter)
	{
		FileMetrics metrics = new FileMetrics(new FileMetricsFilterImpl(aFileFilter));

		if(ArrayUtils.isEmpty(aFiles) == true)
		{
			return metrics;
		}

		try
		{
			// An IOException from one file ends the loop, so later files in the array are not
			// counted.
			for(File file : aFiles)
			{
				calculateMetrics(metrics, file);
			}
		}
		catch (IOException e)
		{
			logger.error("Error calculating metrics", e);
		}

		return metrics;
	}

	public static FileMetrics getMetrics(File aFile)
	{
		// TrueFileFilter accepts every file, so the whole tree is counted.
		return getMetrics(aFile, TrueFileFilter.TRUE);
	}

	public static FileMetrics getMetrics(File aFile, FileFilter aFileFilter)
	{
		FileMetrics metrics = new FileMetrics(new FileMetricsFilterImpl(aFileFilter));

		if(aFile == null)
		{
			return metrics;
		}

		try
		{
			calculateMetrics(metrics, aFile);
		}
		catch (IOException e)
		{
			logger.error("Error calculating metrics", e);
		}

		return metrics;
	}

	protected static void calculateMetrics(FileMetrics aMetrics, File aFile) throws IOException
	{
		// A null or missing file leaves the metrics unchanged; for a regular file the walk visits
		// only that file, for a directory its whole tree.
		if(aFile != null && aFile.exists() == true)
		{
			Path path = aFile.toPath();

			Files.walkFileTree(path, aMetrics);
		}
	}
}
