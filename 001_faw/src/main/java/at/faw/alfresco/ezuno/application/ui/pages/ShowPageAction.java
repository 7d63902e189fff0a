/*
 * Swing action that copies a page descriptor's name, description, small icon and large icon into
 * its values. It keeps the descriptor's id and asks the given window to show that page when it is
 * performed.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.window.Window;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ShowPageAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private Window window;

    public ShowPageAction(Window window, PageDescriptor pageDescriptor) {
        this.window = window;
        this.pageId = pageDescriptor.getId();
        putValue(Action.NAME, pageDescriptor.getName());
        putValue(Action.SHORT_DESCRIPTION, pageDescriptor.getDescription());
        putValue(Action.SMALL_ICON, pageDescriptor.getIcon());
        putValue(Action.LARGE_ICON_KEY, pageDescriptor.getLargeIcon());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        window.showPage(pageId);
    }
}
