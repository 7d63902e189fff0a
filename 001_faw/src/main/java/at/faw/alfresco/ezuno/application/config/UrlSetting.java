/*
 * URL-typed setting that can store values relative to a root URL setting. The adapter strips the
 * root's value for the same profile when a value is stored and prepends it when the value is read.
 * Validation accepts anything that parses as a URI once template braces are removed.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.application.ui.validation.Validator;
import at.faw.alfresco.ezuno.common.support.UrlSupport;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class UrlSetting extends Setting {

	private UrlSetting root;

	public UrlSetting() {
		super(SettingType.URL);
		setAdapter(new ValueAdapter() {
			@Override
			public String internalize(final String profile, final String value) {
				return UrlSupport.removeRoot(value, getRootValue(profile));
			}

			@Override
			public String externalize(final String profile, final String value) {
				return UrlSupport.addRoot(value, getRootValue(profile));
			}
		});
		setValidator(new Validator<Object>() {
			@Override
			public ValidationResult validate(final Object value) {
				try {
					String url = Objects.toString(value);
					url = StringUtils.replaceChars(url, "{}", "");
					new URI(url);
				} catch (final Throwable e) {
					return ValidationResultImpl.error(e.getMessage());
				}
				return ValidationResultImpl.ok();
			}
		});
	}

	public void setRoot(final UrlSetting root) {
		this.root = root;
	}

	protected String getRootValue(final String profile) {
		return root == null ? null : root.getValue(profile);
	}

	/**
	 * Returns null when the profile's value is not an absolute URL that java.net.URL can parse.
	 */
	protected String getHost(final String profile) {
		try {
			final URL url = new URL(getValue(profile));
			return url.getHost();
		} catch (final MalformedURLException e) {
			return null;
		}
	}

}
