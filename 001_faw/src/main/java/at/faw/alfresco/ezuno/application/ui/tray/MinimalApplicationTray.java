package at.faw.alfresco.ezuno.application.ui.tray;

/**
 * Tray without an icon. showMessage still reaches the application through the inherited notify.
 */
public class MinimalApplicationTray extends AbstractApplicationTray {

    public void install() {
        // nothing to do
    }

    public void unistall() {
        // nothing to do
    }

    public void setOnline(boolean online) {
        // nothing to do
    }

}
