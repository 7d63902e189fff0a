package at.faw.application.support;

/**
 * The kind of host the application runs in.
 */
public enum ApplicationType {
    /** A stand-alone desktop application. */
    DEFAULT,
    /** An application embedded in Microsoft Outlook. */
    OUTLOOK
}
