package at.faw.alfresco.ezuno.common.support;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for MIME types and the native icons of file types.
 */
public class MimeTypeSupport
{
	private static Logger logger = LoggerFactory.getLogger(MimeTypeSupport.class);

	public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * Extension to MIME type; the first extension of a MIME type is its preferred one.
	 */
	private static final Map<String, String> MIME_TYPES = new LinkedHashMap<>();
	private static final Map<String, String> EXTENSIONS = new HashMap<>();
	private static final Map<String, Icon> ICONS = new ConcurrentHashMap<>();

	static
	{
		put("application/pdf", "pdf");
		put("application/msword", "doc", "dot");
		put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
		put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx");
		put("application/vnd.ms-word.document.macroenabled.12", "docm");
		put("application/vnd.ms-excel", "xls", "xlt");
		put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
		put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx");
		put("application/vnd.ms-excel.sheet.macroenabled.12", "xlsm");
		put("application/vnd.ms-powerpoint", "ppt", "pot", "pps");
		put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
		put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
		put("application/vnd.ms-outlook", "msg");
		put("application/vnd.visio", "vsd");
		put("application/vnd.oasis.opendocument.text", "odt");
		put("application/vnd.oasis.opendocument.spreadsheet", "ods");
		put("application/vnd.oasis.opendocument.presentation", "odp");
		put("application/rtf", "rtf");
		put("application/zip", "zip");
		put("application/x-7z-compressed", "7z");
		put("application/x-rar-compressed", "rar");
		put("application/x-tar", "tar");
		put("application/gzip", "gz", "tgz");
		put("application/json", "json");
		put("application/javascript", "js");
		put("application/xml", "xml", "xsd");
		put("application/xhtml+xml", "xhtml");
		put("application/x-sh", "sh");
		put("application/postscript", "ps", "eps", "ai");
		put("message/rfc822", "eml");
		put("text/plain", "txt", "text", "log", "ini", "properties", "conf", "java", "bat");
		put("text/html", "html", "htm");
		put("text/css", "css");
		put("text/csv", "csv");
		put("text/xml", "xsl", "xslt");
		put("text/calendar", "ics");
		put("text/vcard", "vcf");
		put("image/jpeg", "jpg", "jpeg", "jpe");
		put("image/png", "png");
		put("image/gif", "gif");
		put("image/bmp", "bmp");
		put("image/tiff", "tif", "tiff");
		put("image/svg+xml", "svg");
		put("image/x-icon", "ico");
		put("image/webp", "webp");
		put("audio/mpeg", "mp3");
		put("audio/x-wav", "wav");
		put("audio/ogg", "ogg");
		put("video/mp4", "mp4");
		put("video/mpeg", "mpg", "mpeg");
		put("video/quicktime", "mov");
		put("video/x-msvideo", "avi");
		put("video/x-ms-wmv", "wmv");
	}

	private static void put(String mimeType, String... extensions)
	{
		for(String extension : extensions)
		{
			MIME_TYPES.put(extension, mimeType);
		}
		EXTENSIONS.put(mimeType, extensions[0]);
	}

	private MimeTypeSupport()
	{

	}

	/**
	 * The MIME type for a file name or a bare extension ("report.pdf" and "PDF" both give
	 * "application/pdf"). Unknown types give {@link #DEFAULT_MIME_TYPE}.
	 */
	public static String getMIMEType(String name)
	{
		if(StringUtils.isBlank(name))
		{
			return DEFAULT_MIME_TYPE;
		}
		String extension = FilenameUtils.getExtension(name);
		extension = StringUtils.lowerCase(StringUtils.isEmpty(extension) ? name.trim() : extension);
		String mimeType = MIME_TYPES.get(extension);
		if(mimeType == null)
		{
			mimeType = URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
		}
		return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
	}

	/**
	 * The MIME type for a file by its name, for unknown names the type the system reports.
	 */
	public static String getMIMEType(File file)
	{
		String mimeType = getMIMEType(file.getName());
		if(DEFAULT_MIME_TYPE.equals(mimeType) && file.isFile())
		{
			try
			{
				String probed = Files.probeContentType(file.toPath());
				mimeType = probed != null ? probed : mimeType;
			}
			catch(Exception e)
			{
				logger.debug("Could not probe content type of {}: {}", file, e.getMessage());
			}
		}
		return mimeType;
	}

	/**
	 * The preferred file extension of a MIME type with the leading dot, e.g. ".pdf"; an unknown
	 * type gives an empty string. Parameters such as "; charset=UTF-8" are ignored.
	 */
	public static String getExtension(String mimeType)
	{
		String type = StringUtils.lowerCase(StringUtils.trimToEmpty(StringUtils.substringBefore(mimeType, ";")));
		String extension = EXTENSIONS.get(type);
		return extension == null ? "" : "." + extension;
	}

	/**
	 * The system icon of files with the extension of the file name, read once per extension from a
	 * temporary file.
	 */
	public static Icon getNativeFileIcon(String fileName)
	{
		String extension = StringUtils.lowerCase(FilenameUtils.getExtension(fileName));
		return ICONS.computeIfAbsent("file." + extension, key -> {
			File file = null;
			try
			{
				file = File.createTempFile("icon", "." + extension);
				Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
				return icon != null ? icon : UIManager.getIcon("FileView.fileIcon");
			}
			catch(Exception e)
			{
				logger.debug("Could not read system icon for extension {}: {}", extension, e.getMessage());
				return UIManager.getIcon("FileView.fileIcon");
			}
			finally
			{
				FileUtils.deleteQuietly(file);
			}
		});
	}

	/**
	 * The system icon of folders.
	 */
	public static Icon getNativeFolderIcon()
	{
		return ICONS.computeIfAbsent("folder", key -> {
			Icon icon = FileSystemView.getFileSystemView().getSystemIcon(FileUtils.getTempDirectory());
			return icon != null ? icon : UIManager.getIcon("FileView.directoryIcon");
		});
	}
}
