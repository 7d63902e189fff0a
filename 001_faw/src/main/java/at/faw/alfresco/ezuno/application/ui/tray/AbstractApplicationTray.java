/*
 * Gives tray implementations shared behaviour that goes entirely through the BaseApplication
 * singleton. Hiding and showing act on windows from its window registry. Resources and actions
 * come from its context, keyed by the concrete class and ApplicationTray. Messages become
 * time-stamped HTML strings handed to the application's notify. Subclasses supply install,
 * unistall and setOnline.
 */
package at.faw.alfresco.ezuno.application.ui.tray;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.application.ResourceMap;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.ActionMap;

public abstract class AbstractApplicationTray implements ApplicationTray {

    /** {@inheritDoc} */
    public void hide() {
        WindowRegistry registry = getRegistry();
        // Hides every registered window, while show and isHidden look only at the active window.
        for (Window window : registry.getWindows()) {
            window.hide();
        }
    }

    /** {@inheritDoc} */
    public void show() {
        WindowRegistry registry = getRegistry();
        registry.getActiveWindow().show();
    }

    public boolean isHidden() {
        WindowRegistry registry = getRegistry();
        return registry.getActiveWindow().isHidden();
    }

    protected WindowRegistry getRegistry() {
        return getApplication().getWindowRegistry();
    }

    protected ResourceMap getResourceMap() {
        // Passing getClass() lets each subclass resolve its own resource keys, with
        // ApplicationTray as the other lookup class.
        return getApplication().getContext().getResourceMap(getClass(),
                ApplicationTray.class);
    }

    protected ActionMap getActionMap() {
        return getApplication().getContext().getActionMap(getClass(),
                ApplicationTray.class);
    }

    protected BaseApplication getApplication() {
        return BaseApplication.getInstance();
    }

    /** {@inheritDoc} */
    public void showMessage(String caption, String text, LogLevel severity) {
        notify(text, caption, severity);
    }

    /**
     * For caption "Sync" and text "Done" the result is "<html>Sync - Done [time]</html>", with the
     * time in the default locale's medium format. A null caption drops the " - " separator, and a
     * null text leaves only the caption and time.
     */
    protected void notify(String text, String caption, LogLevel severity) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if (caption != null) {
            sb.append(caption);
            sb.append(" - ");
        }
        if (text != null) {
            sb.append(text);
        }
        sb.append(" [");
        sb.append(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()));
        sb.append("]");
        sb.append("</html>");
        getApplication().notify(severity, sb.toString());
    }

}
