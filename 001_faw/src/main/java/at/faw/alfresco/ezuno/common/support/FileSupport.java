/*
 * Static helpers for handing local files to the desktop and for small file-system chores. Printing
 * and opening go through java.awt.Desktop. Opening falls back to platform commands started with
 * Runtime.exec on Windows and macOS; other platforms only log. A null or missing file is logged
 * and skipped instead of being reported, while failures of the operation itself come back as
 * OperationException. The remaining helpers check writability and locking, derive file names, move
 * files to the system trash through JNA, and set file timestamps.
 */
package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.application.support.Platform;

import com.sun.jna.platform.FileUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Calendar;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSupport
{
	// ~ Static fields/initializers ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

	private static Logger logger = LoggerFactory.getLogger(FileSupport.class);

	// ~ Constructors -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	private FileSupport()
	{

	}

	// ~ Methods ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void printFile(File aFile) throws OperationException
	{
		// Null and missing files only log and return, so callers get no exception in these cases.
		if(aFile == null)
		{
			logger.error("File cannot be printed cause it is null");
			return;
		}

		if(aFile.exists() == false)
		{
			logger.error("File cannot be printed cause it doesn't exist: {}", aFile);
			return;
		}

		try
		{
			Desktop.getDesktop().print(aFile);
		}
		catch(Exception exception)
		{
			// Any failure from Desktop, including an unsupported print action, is wrapped.
			throw new OperationException(exception);
		}
	}

	public static void openFile(File aFile) throws OperationException
	{
		if(aFile == null)
		{
			logger.error("File cannot be openend cause it is null");
			return;
		}

		if(aFile.exists() == false)
		{
			logger.error("File cannot be openend cause it doesn't exist: {}", aFile);
			return;
		}

		try
		{
			Desktop.getDesktop().open(aFile);
		}
		catch(Exception exception)
		{
			// Desktop failed, so the platform command is tried next; on a platform without one,
			// openFileNative only logs and the call returns normally without opening anything.
			logger.warn("Opening file {} failed trying native fallback. The failure was caused by {}", aFile, exception.getMessage());
			try
			{
				FileSupport.openFileNative(aFile);
			}
			catch(Exception nativeException)
			{
				throw new OperationException(nativeException);
			}
		}
	}

	public static void openFileWith(File aFile) throws OperationException
	{
		if(aFile == null)
		{
			logger.error("File cannot be openend cause it is null");
			return;
		}

		if(aFile.exists() == false)
		{
			logger.error("File cannot be openend cause it doesn't exist: {}", aFile);
			return;
		}

		try
		{
			// Only Windows has an open-with dialog here; elsewhere this returns after logging,
			// with no exception.
			FileSupport.openFileWithNative(aFile);
		}
		catch(Exception nativeException)
		{
			throw new OperationException("Failed to open file", nativeException);
		}
	}
	
	public static void openFileWithNative(File aFile) throws IOException
	{
		logger.debug("Trying to open file native {} on platform {}", aFile, Platform.getOSName());

		if(Platform.isWindows() == true)
		{
			// exec starts the process and returns at once; the dialog's outcome is not awaited.
			Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + aFile.getAbsolutePath());
		}
		else
		{
			logger.info("No native file opening support for current os {}", Platform.getOSName());
		}
	}	
	
	public static void openFileNative(File aFile) throws IOException
	{
		logger.debug("Trying to open file native {} on platform {}", aFile, Platform.getOSName());

		if(Platform.isWindows() == true)
		{
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + aFile.getAbsolutePath());
		}
		else if(Platform.isMacOSX() == true)
		{
			// Passing the path as its own array element keeps it as one argument.
			Runtime.getRuntime().exec(new String[] { "/usr/bin/open", aFile.getAbsolutePath() });
		}
		else
		{
			logger.info("No native file opening support for current os {}", Platform.getOSName());
		}
	}

	// can we write the file
	public static boolean canModify(File aFile)
	{
		return FileSupport.canModify(aFile, 0L);
	}

	public static boolean canModify(File aFile, long aDelayInMillis)
	{
		// The optional delay gives another process time to release the file before the checks; an
		// interrupt ends the wait early and sets the thread's interrupt flag again so callers can
		// still see it.
		if(aDelayInMillis > 0L)
		{
			try
			{
				Thread.sleep(aDelayInMillis);
			}
			catch(InterruptedException exception)
			{
				Thread.currentThread().interrupt();
			}
		}

		// Checks run from cheapest to most costly: existence, then write permission, then an
		// actual open for writing.
		if(aFile.exists() == false)
		{
			return false;
		}

		if(aFile.canWrite() == false)
		{
			return false;
		}
		else
		{
			if(FileSupport.isLocked(aFile) == true)
			{
				return false;
			}
		}

		return true;
	}

	public static boolean isLocked(File aFile)
	{
		boolean isLocked = false;

		// A missing file is reported as not locked.
		if(aFile.exists() == true)
		{
			try
			{
				// Opening in read-write mode throws FileNotFoundException when the file cannot be
				// opened for writing, e.g. while another process holds it, and that counts as
				// locked; the file is closed at once and nothing is written.
				RandomAccessFile fos = new RandomAccessFile(aFile, "rw");
				fos.close();
			}
			catch(FileNotFoundException fileNotFoundException)
			{
				isLocked = true;
			}
			// catch file couldn't be locked but exists
			catch(Exception exception)
			{

			}
		}

		return isLocked;
	}

	public static String changeTargetExtension(String aSourceFileName, String aTargetFileName)
	{
		// Example: source "scan.pdf" and target "out/report.docx" give "report.pdf", while a
		// source without an extension gives just "report"; the target's directory part is always
		// dropped.
		String sourceExt = FilenameUtils.getExtension(aSourceFileName);
		String targetBase = FilenameUtils.getBaseName(aTargetFileName);

		return (StringUtils.isBlank(sourceExt)) ? targetBase : (targetBase + "." + sourceExt);
	}

	public static File appendToName(File aParentFile, String aAppendName)
	{
		StringBuilder sb = new StringBuilder();

		// Example: "/tmp/report.pdf" with "_1" becomes "/tmp/report_1.pdf", and a directory
		// "/tmp/data" becomes "/tmp/data_1"; only a new File in the same parent is built, nothing
		// on disk is renamed.
		if(aParentFile.isDirectory())
		{
			sb.append(aParentFile.getName());
			sb.append(aAppendName);
		}
		else
		{
			sb.append(FilenameUtils.getBaseName(aParentFile.getName()));
			sb.append(aAppendName);
			String ext = FilenameUtils.getExtension(aParentFile.getName());
			if(ext.length() > 0)
			{
				sb.append(".");
				sb.append(ext);
			}
		}

		return new File(aParentFile.getParent(), sb.toString());
	}

	public static boolean moveToTrash(File... aFiles)
	{

		FileUtils utils = FileUtils.getInstance();
		// Returns false without touching the files when the platform has no trash or the move
		// fails.
		if(utils.hasTrash())
		{
			try
			{
				utils.moveToTrash(aFiles);
				return true;
			}
			catch(IOException moveTrashException)
			{
				logger.debug("Could not move file to trash: {}", moveTrashException.getMessage());
			}
		}

		return false;

	}

	public static boolean updateTime(File targetFile, Calendar lastModifiedTime, Calendar lastAccessTime, Calendar creationTime)
	{
		Objects.requireNonNull(targetFile, "targetFile");
		try
		{
			BasicFileAttributeView destAttrView = Files.getFileAttributeView(targetFile.toPath(), BasicFileAttributeView.class);
			// A null Calendar becomes a null FileTime, which leaves that timestamp unchanged.
			destAttrView.setTimes(lastModifiedTime != null ? FileTime.fromMillis(lastModifiedTime.getTimeInMillis()) : null,
					lastAccessTime != null ? FileTime.fromMillis(lastAccessTime.getTimeInMillis()) : null,
					creationTime != null ? FileTime.fromMillis(creationTime.getTimeInMillis()) : null);
			return true;
		}
		catch(IOException ignored)
		{
			// If setting times through the attribute view fails, java.io.File can still set the
			// modification time, and its result is returned.
			if(lastModifiedTime != null)
			{
				return targetFile.setLastModified(lastModifiedTime.getTimeInMillis());
			}
		}
		return false;
	}

}
