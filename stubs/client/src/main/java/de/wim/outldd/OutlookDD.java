/*
 * Stand-in: the Outlook drag-and-drop library (commercial, Windows only, not served). Here no Outlook is present:
 * no Outlook data is ever available.
 */
package de.wim.outldd;

public final class OutlookDD {

    public static final int MODE_MEMORY_STREAMS = 1;

    private OutlookDD() {
    }

    public static void init(String licenseKey, Object mode) {
        throw new UnsupportedOperationException("Outlook drag and drop is not available");
    }

    public static boolean isDataAvail() {
        return false;
    }

    public static boolean isClipboardDataAvail() {
        return false;
    }

    public static OutlookData getData() {
        return null;
    }

    public static OutlookData getClipboardData() {
        return null;
    }

    public static void release() {
    }
}
