/*
 * Delivers license information to listeners.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.license.LicenseInfo;

public class LicenseEvent extends ActionApplicationEvent {
    private static final long serialVersionUID = 1L;

    private LicenseInfo       info;

    public LicenseEvent(EventSource source, LicenseInfo info) {
        super(source);
        // Rejects a null info up front, so getInfo never returns null.
        if (info == null) {
            throw new IllegalArgumentException("License info must not be null");
        }
        this.info = info;
    }

    public LicenseInfo getInfo() {
        return info;
    }
}
