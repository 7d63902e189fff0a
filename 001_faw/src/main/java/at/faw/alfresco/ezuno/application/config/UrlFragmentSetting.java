/*
 * URL setting whose stored value is a URI template expanded on read. Its variables protocol, host,
 * port and path are taken from another URL setting for the same profile.
 */
package at.faw.alfresco.ezuno.application.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriTemplate;

public class UrlFragmentSetting extends UrlSetting {

	private static Logger logger = LoggerFactory.getLogger(UrlFragmentSetting.class);

	private UrlSetting fragmentUrl;

	public void setFragmentUrl(final UrlSetting fragmentUrl) {
		this.fragmentUrl = fragmentUrl;
		// Replaces the root-based adapter inherited from UrlSetting, so values are stored
		// unchanged and expanded only when read.
		setAdapter(new ValueAdapter() {
			@Override
			public String internalize(final String profile, final String value) {
				return value;
			}

			@Override
			public String externalize(final String profile, final String value) {
				return replaceFragments(profile, value);
			}
		});
	}

	protected String replaceFragments(final String profile, final String url) {
		if (url == null) {
			return null;
		}
		final Map<String, String> vars = new HashMap<String, String>();
		try {
			final URL fragments = new URL(fragmentUrl.getValue(profile));
			vars.put("protocol", fragments.getProtocol());
			vars.put("host", fragments.getHost());
			vars.put("port", String.valueOf(fragments.getPort() != -1 ? fragments.getPort() : fragments.getDefaultPort()));
			vars.put("path", fragments.getPath());
		} catch (final MalformedURLException e) {
			logger.error("Error parsing fragment url caused by: {} , using fallback values", e.getMessage());
			vars.put("protocol", "http");
			vars.put("host", "host");
			vars.put("port", "8080");
			vars.put("path", "path");
		}
		final UriTemplate template = new UriTemplate(url);
		final URI uri = template.expand(vars);
		return uri.toString();
	}

}
