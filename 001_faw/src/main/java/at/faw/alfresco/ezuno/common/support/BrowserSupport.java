package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.application.support.Platform;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens web pages and mail links in the user's default browser or mail program.
 */
public class BrowserSupport
{
	private static Logger logger = LoggerFactory.getLogger(BrowserSupport.class);

	private BrowserSupport()
	{

	}

	/**
	 * Tries the AWT desktop first ("mailto:" links with the mail action) and falls back to the
	 * native command of the platform; only a failing fallback throws. A blank url does nothing.
	 */
	public static void openURL(String url) throws OperationException
	{
		if(StringUtils.isBlank(url))
		{
			logger.error("URL cannot be opened cause it is blank");
			return;
		}

		try
		{
			URI uri = new URI(url);
			Desktop desktop = Desktop.getDesktop();
			if(StringUtils.startsWithIgnoreCase(url, "mailto:"))
			{
				desktop.mail(uri);
			}
			else
			{
				desktop.browse(uri);
			}
		}
		catch(Exception exception)
		{
			logger.warn("Opening url {} failed trying native fallback. The failure was caused by {}", url, exception.getMessage());
			try
			{
				openURLNative(url);
			}
			catch(Exception nativeException)
			{
				throw new OperationException("Failed to open url " + url, nativeException);
			}
		}
	}

	public static void openURLNative(String url) throws Exception
	{
		if(Platform.isWindows())
		{
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
		}
		else if(Platform.isMacOSX())
		{
			Runtime.getRuntime().exec(new String[] { "/usr/bin/open", url });
		}
		else
		{
			Runtime.getRuntime().exec(new String[] { "xdg-open", url });
		}
	}
}
