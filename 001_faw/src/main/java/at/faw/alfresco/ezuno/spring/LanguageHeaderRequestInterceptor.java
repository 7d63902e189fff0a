package at.faw.alfresco.ezuno.spring;

import java.util.Locale;

/**
 * Request interceptor that sets the Accept-Language header from a locale,
 * by default the JVM default locale.
 */
public class LanguageHeaderRequestInterceptor extends HeaderRequestInterceptor {
    public LanguageHeaderRequestInterceptor() {
        this(Locale.getDefault());
    }
    public LanguageHeaderRequestInterceptor(Locale locale) {
        // The locale is read once at construction. Only the language goes into the header, e.g.
        // "de" for de_AT.
        super("Accept-Language", locale.getLanguage());
    }
}
