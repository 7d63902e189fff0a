package at.faw.application.support;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells the operating system and the host type the application runs in.
 * <p>
 * The host type is read from the system property {@value #APPLICATION_TYPE_PROPERTY} (a name of
 * {@link ApplicationType}, case-insensitive); without it the application is a
 * {@link ApplicationType#DEFAULT} one. The system property {@value #EMBEDDED_PROPERTY} set to
 * true tells that a host application owns the application's window.
 */
public final class Platform {

    /** System property naming the {@link ApplicationType}. */
    public static final String APPLICATION_TYPE_PROPERTY = "application.type";

    /** System property telling that the application is embedded in a host application. */
    public static final String EMBEDDED_PROPERTY = "application.embedded";

    private Platform() {
    }

    /**
     * @return the operating system name, e.g. "Windows 10"
     */
    public static String getOSName() {
        return System.getProperty("os.name", "");
    }

    /**
     * @return the host type, {@link ApplicationType#DEFAULT} when none or an unknown one is set
     */
    public static ApplicationType getApplication() {
        String type = StringUtils.trimToNull(System.getProperty(APPLICATION_TYPE_PROPERTY));
        if (type != null) {
            for (ApplicationType value : ApplicationType.values()) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }
        }
        return ApplicationType.DEFAULT;
    }

    /**
     * @return true, if the application runs inside Microsoft Outlook
     */
    public static boolean isOutlook() {
        return getApplication() == ApplicationType.OUTLOOK;
    }

    /**
     * An embedded application lives inside a host application that owns its window.
     *
     * @return true, if the system property {@value #EMBEDDED_PROPERTY} is true
     */
    public static boolean isEmbedded() {
        return Boolean.getBoolean(EMBEDDED_PROPERTY);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOSX() {
        return osName().startsWith("mac");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    private static String osName() {
        return getOSName().toLowerCase(Locale.ENGLISH);
    }
}
