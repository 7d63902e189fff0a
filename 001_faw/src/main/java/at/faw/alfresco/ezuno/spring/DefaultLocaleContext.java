package at.faw.alfresco.ezuno.spring;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.i18n.LocaleContext;

/**
 * An implementation of {@link LocaleContext} that can set/reset the JVM default locale.
 */
public class DefaultLocaleContext implements LocaleContext, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(DefaultLocaleContext.class);

    // JVM default locale captured when the class is loaded
    private static Locale DEFAULT_LOCALE = Locale.getDefault();

    private Locale locale;
    private boolean updateDefaultLocale;

    @Override
    public Locale getLocale() {
        // With no locale set, this follows the current JVM default, so later Locale.setDefault
        // calls show through.
        return locale == null ? Locale.getDefault() : locale;
    }

    public boolean isUpdateDefaultLocale() {
        return updateDefaultLocale;
    }

    public DefaultLocaleContext() {}

    public DefaultLocaleContext(boolean updateDefaultLocale) {
        this.updateDefaultLocale = updateDefaultLocale;
    }

    /**
     * Indicates if JVM default locale should be set or not.
     */
    public void setUpdateDefaultLocale(boolean updateDefaultLocale) {
        this.updateDefaultLocale = updateDefaultLocale;
    }

    public void setLocale(Locale locale) {
        // The flag is read at call time, so it must be set before the locale for the JVM default
        // to change. A null locale clears the field but leaves the JVM default as it is.
        if (isUpdateDefaultLocale() && locale != null) {
            Locale.setDefault(locale);
        }
        this.locale = locale;
    }

    /**
     * Sets locale from a string representation.
     *
     * @param localeString locale string
     */
    public void setLocaleAsString(String localeString) {
        // A blank string keeps the current locale.
        if (StringUtils.isBlank(localeString)) {
            return;
        }

        try {
            setLocale(LocaleUtils.toLocale(localeString));
        } catch (Exception e) {
            logger.error("Error converting locale string" + localeString + " to locale", e);
        }
    }

    /**
     * Returns locale string representation using "language_country_variant" format.
     *
     * @return locale string representation
     */
    public String getLocaleAsString() {
        return getLocale().toString();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // With no configured locale, the JVM default is reset to the value captured when this
        // class was loaded.
        if (locale == null && isUpdateDefaultLocale()) {
            Locale.setDefault(DEFAULT_LOCALE);
        }
    }
}
