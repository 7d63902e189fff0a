package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.pages.Page;

/**
 * The {@link PageChangedEvent} is fired with the changed page as its source.
 */
public class PageChangedEvent extends ViewComponentEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The changed page is the event source. This is what makes the cast in getSource succeed.
     */
    public PageChangedEvent(Page page) {
        super(page);
    }

    @Override
    public Page getSource() {
        return (Page)super.getSource();
    }
}
