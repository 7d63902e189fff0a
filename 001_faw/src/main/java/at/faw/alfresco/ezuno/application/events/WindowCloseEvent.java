package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.window.Window;

/**
 * Fired by a window just before it closes, with the closing window as its source.
 */
public class WindowCloseEvent extends ViewComponentEvent {

    private static final long serialVersionUID = 1L;

    public WindowCloseEvent(Window window) {
        super(window);
    }

    @Override
    public Window getSource() {
        return (Window) super.getSource();
    }
}
