package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for url operations.
 * 
 */
public class UrlSupport {

	/**
	 * Sets the path of the url, keeping the first path segment (context) of
	 * the url and replacing everything after it.
	 * 
	 * @param url
	 *            url which path shall be updated
	 * @param path
	 *            path to be set
	 * @return updated url
	 * @throws ApplicationException
	 *             if the input url string is invalid
	 */
	public static String setPath(String url, String path) throws ApplicationException {
		try {
			URL u = new URL(url);
			StringBuilder result = new StringBuilder();
			result.append(u.getProtocol());
			result.append("://");
			// The authority includes any user info and the port.
			result.append(u.getAuthority());
			final String context = StringUtils.substringBefore(StringUtils.substringAfter(u.getPath(), "/"), "/");
			if (! context.isEmpty()) {
				result.append("/");
				result.append(context);
			}
			if (! StringUtils.startsWith(path, "/")) {
				result.append("/");
			}
			result.append(path);
			
			return result.toString();
		} catch (Throwable e) {
			// Every failure, including a malformed url, is wrapped into an ApplicationException.
			throw new ApplicationException("Error adding path to url", e);
		}		
	}

	/**
	 * Removes a root from an url.
	 * 
	 * @param url
	 *            input url
	 * @param rootUrl
	 *            root which will be removed from the url
	 * @return url without root or the input url if the root could not be found
	 */
	public static String removeRoot(String url, String rootUrl) {
		if (rootUrl == null || url == null) {
			return url;
		}
		if (StringUtils.startsWithIgnoreCase(url, rootUrl)) {
			return StringUtils.removeStartIgnoreCase(url, rootUrl);
		}
		return url;
	}

	/**
	 * Adds a root to the input url.
	 * 
	 * @param url
	 *            input url
	 * @param rootUrl
	 *            root which will be added to the url
	 * @return input url with added root or the input url if the root already
	 *         exists or is <code>null.</code>
	 */
	public static String addRoot(String url, String rootUrl) {
		if (rootUrl == null) {
			return url;
		}
		if (url == null) {
			return rootUrl;
		}
		// Any url containing "://" counts as absolute and is returned unchanged.
		if (StringUtils.contains(url, "://")) {
			return url;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(StringUtils.removeEnd(rootUrl, "/"));
		builder.append("/");
		builder.append(StringUtils.removeStart(url, "/"));
		return builder.toString();
	}
}
