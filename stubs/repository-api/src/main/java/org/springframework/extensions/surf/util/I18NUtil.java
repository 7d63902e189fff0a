/*
 * Stand-in: the webscript framework's message lookup over the registered bundles (the webscript framework is not
 * served). Messages are looked up in the default locale.
 */
package org.springframework.extensions.surf.util;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class I18NUtil {

    private static final List<String> BUNDLES = new CopyOnWriteArrayList<>();

    private I18NUtil() {
    }

    public static void registerResourceBundle(String bundleBaseName) {
        if (!BUNDLES.contains(bundleBaseName)) {
            BUNDLES.add(bundleBaseName);
        }
    }

    /**
     * Null when no registered bundle has the key.
     */
    public static String getMessage(String messageKey) {
        for (String bundle : BUNDLES) {
            try {
                return ResourceBundle.getBundle(bundle, Locale.getDefault()).getString(messageKey);
            } catch (MissingResourceException e) {
                // next bundle
            }
        }
        return null;
    }
}
