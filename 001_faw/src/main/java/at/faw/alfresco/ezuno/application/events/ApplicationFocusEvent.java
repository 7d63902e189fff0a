/*
 * Reports that a view component gained or lost focus. Helpers test whether the source is a window
 * and whether a given view is the one affected.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.AbstractViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.application.ui.window.Window;

import java.util.Objects;

public class ApplicationFocusEvent extends ViewComponentEvent {
    private static final long serialVersionUID = 1L;

    private boolean           focusGained;

    public ApplicationFocusEvent(AbstractViewComponent source, boolean focusGained) {
        super(source);
        this.focusGained = focusGained;
    }

    @Override
    public ViewComponent getSource() {
        return super.getSource();
    }

    public boolean isFocusGained() {
        return focusGained;
    }

    public boolean isFocusLost() {
        return !isFocusGained();
    }

    public boolean isWindow() {
        return getSource() instanceof Window;
    }

    public Window getWindow() {
        ViewComponent source = getSource();
        // Returns null rather than throwing when the source is some other kind of view.
        return (source instanceof Window) ? (Window) source : null;
    }

    /**
     * Uses Objects.equals, so a null view yields false, since an event source cannot be null.
     */
    public boolean equalView(ViewComponent view) {
        return Objects.equals(view, getSource());
    }

    /**
     * Combines the direction check with the view match: a focus-gained event from view A returns
     * false when asked about view B.
     */
    public boolean isFocusGained(ViewComponent view) {
        return isFocusGained() && equalView(view);
    }

    public boolean isFocusLost(ViewComponent view) {
        return isFocusLost() && equalView(view);
    }
}
