/*
 * Contract for a tray front end: installation, online display, messages and window visibility
 * toggling.
 */
package at.faw.alfresco.ezuno.application.ui.tray;

import at.faw.alfresco.ezuno.common.support.LogLevel;

public interface ApplicationTray {

    public void install();

    public void unistall();

    public void setOnline(boolean online);

    public void showMessage(String caption, String text, LogLevel type);

    public void hide();

    public void show();

    public boolean isHidden();

}
