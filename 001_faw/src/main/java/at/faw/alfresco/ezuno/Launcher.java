package at.faw.alfresco.ezuno;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.GenericApplication;
import at.faw.alfresco.ezuno.application.MacApplication;
import at.faw.alfresco.ezuno.application.OutlookApplication;
import at.faw.alfresco.ezuno.application.WindowsApplication;
import at.faw.application.support.Platform;

/**
 * The Class Launcher.
 */
public class Launcher {

    /**
     * Main method.
     *
     * @param args the application arguments
     */
    public static void main(String[] args) {
        // Outlook is tested before the OS checks, so it takes precedence over the Mac and Windows
        // branches.
        if (Platform.isOutlook()) {
            BaseApplication.start(OutlookApplication.class, args);
        } else if (Platform.isMacOSX()) {
            MacApplication.setup(); // Mac OS X properties needs to be set before creating the application
            BaseApplication.start(MacApplication.class, args);
        } else if (Platform.isWindows()) {
            BaseApplication.start(WindowsApplication.class, args);
        } else {
            // Fallback for every platform not matched above.
            BaseApplication.start(GenericApplication.class, args);
        }
    }

}
