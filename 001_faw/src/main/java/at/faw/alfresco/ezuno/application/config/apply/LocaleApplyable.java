/*
 * Sets both the JVM default locale and Swing's JComponent default locale from a setting. When the
 * setting yields no locale or fails to convert, it falls back to the locale that was default when
 * this class loaded.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;

import java.util.Locale;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleApplyable extends AbstractApplyable {

	@Override
	public void apply(Setting setting) {
		Locale locale = getLocale(setting);
		if (locale != null) {
			Locale.setDefault(locale);
			JComponent.setDefaultLocale(locale);
		}
		else {
			Locale.setDefault(DEFAULT_LOCALE);
			JComponent.setDefaultLocale(DEFAULT_LOCALE);
		}
	}

	/**
	 * Conversion errors are logged and turned into null, so apply falls back instead of failing.
	 */
	protected Locale getLocale(Setting setting) {
		try {
			return setting.getValue(Locale.class);
		} catch (Exception ex) {
			logger.error("Can not get locale from setting", ex);
			return null;
		}
	}

	private static Logger logger = LoggerFactory.getLogger(LocaleApplyable.class);
	/**
	 * Captured at class initialisation, before any apply can change Locale's default, so it keeps
	 * the startup locale.
	 */
	private static Locale DEFAULT_LOCALE = Locale.getDefault();
}
