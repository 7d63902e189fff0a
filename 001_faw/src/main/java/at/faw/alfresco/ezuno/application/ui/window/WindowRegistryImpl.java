/*
 * Keeps the list of open application windows, creating them through the injected WindowFactory and
 * tracking which one last gained focus. The first entry serves as the main window and is created
 * on demand, so getMainWindow and getActiveWindow always have a window to return. Spring
 * application events drive focus tracking and the removal of windows closed elsewhere, and each
 * event is then forwarded to the registered windows.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ApplicationFocusEvent;
import at.faw.alfresco.ezuno.application.events.WindowCloseEvent;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class WindowRegistryImpl implements WindowRegistry, ApplicationListener<ApplicationEvent> {

    private WindowFactory factory;
    /**
     * Insertion order matters: index 0 is treated as the main window.
     */
    private List<Window> windows = new ArrayList<>();
    /**
     * Null means no focused window is known; getActiveWindow then falls back to the main window.
     */
    private Window activeWindow;
    private Settings settings;

    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Required
    public void setFactory(WindowFactory factory) {
        this.factory = factory;
    }

    @Override
    public Window getMainWindow() {
        if (!windows.isEmpty()) {
            return windows.get(0);

        }
        // Calls doCreate directly and skips canCreate, so a first window is created even when
        // multiple windows are disabled in the settings.
        return doCreate();
    }

    @Override
    public Window[] getWindows() {
        return windows.toArray(new Window[windows.size()]);
    }

    @Override
    public boolean hasWindows() {
        return !windows.isEmpty();
    }

    @Override
    public int getSize() {
        return windows.size();
    }

    @Override
    public boolean canCreate() {
        return settings.getSetting("setting.application.window.multi").isTrue();
    }

    @Override
    public Window create() {
        synchronized (this) {
            if (canCreate()) {
                return doCreate();
            } else {
                throw new UnsupportedOperationException("The registry does not support window creation");
            }
        }
    }

    protected Window doCreate() {
        Window window = factory.create();
        windows.add(window);
        return window;
    }

    @Override
    public synchronized void close(Window window) {
        synchronized (this) {
            doClose(window);
        }
    }

    protected void doClose(Window window) {
        window.close();
        remove(window);
    }

    protected void remove(Window window) {
        if (window == activeWindow) {
            activeWindow = null;
        }
        windows.remove(window);
    }

    @Override
    public synchronized void closeAll() {
        synchronized (this) {
            // Iterates over the array copy from getWindows, because doClose removes each window
            // from the list while the loop runs.
            for (Window window : getWindows()) {
                doClose(window);
            }
        }
    }

    @Override
    public Window getActiveWindow() {
        return (activeWindow == null) ? getMainWindow() : activeWindow;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ApplicationFocusEvent) {
            ApplicationFocusEvent focusEvent = (ApplicationFocusEvent) event;
            if (focusEvent.isWindow() && focusEvent.isFocusGained()) {
                activeWindow = focusEvent.getWindow();
            }
        }
        if (event instanceof WindowCloseEvent) {
            WindowCloseEvent closeEvent = (WindowCloseEvent) event;
            // The closed window is removed from the list without calling its close method again,
            // and it gets the event here because once removed the loop below no longer reaches it.
            Window window = closeEvent.getSource();
            // ensure the event is handled regardless of our own list
            window.onEvent(event);
            remove(window);
        }
        // A copy of the list is iterated so that event handlers that add or remove windows do not
        // disturb the loop.
        for (Window window : new ArrayList<>(windows)) {
            window.onEvent(event);
        }
    }

}
