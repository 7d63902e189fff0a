/*
 * Hosts the content area in a horizontal source-list layout and adds a toolbar with a refresh
 * action whose enabled state follows the remote service's online status. When a RefreshEvent
 * reaches doOnEvent, the page runs that action through the application, but only once the control
 * exists. Connection and element-reference events end handling here with no further step. The
 * remote service must be set before the page checks online status.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.RefreshEvent;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.DashboardLayouts;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.application.support.ApplicationType;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;

import org.springframework.context.ApplicationEvent;

/**
 * Application page that uses the {@link ContentArea} component as its content.
 */
public class ExplorerPage extends AbstractPage {
    public static String PAGE_ID = "explorerPage";

    private RemoteService remoteService;

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    @Override
    public void onAboutToShow() {
        // Drops any input passed to the page, so it is always shown with a null page input.
        Object pageInput = getPageInput();
        pageInput = null;
        setPageInput(pageInput);
    }

    @Override
    public void onAboutToHide() {

    }


    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "refreshEnabled")
    public void refresh() {
    }

    /**
     * The action reads this through its enabledProperty, so the toolbar button is enabled only
     * while the remote service reports online.
     */
    public boolean isRefreshEnabled() {
        return remoteService.isOnline();
    }

    /**
     * Dispatches the action named refresh through the application, so it runs with the
     * application-wide blocking declared on it.
     */
    protected void executeRefresh() {
        getApplication().executeAction("refresh", this);
    }

    @Override
    protected JComponent createControl() {
        ContentArea contentArea = new ContentArea();
        contentArea.setLayout(ApplicationType.DEFAULT, DashboardLayouts.SOURCE_LIST_LAYOUT_HORIZONTAL);

        return contentArea.getControl();
    }

    @Override
    public JToolBar doCreatePageToolBar() {
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        JToolBar toolBar = componentFactory.createToolBar();
        ActionMap actionMap = getActionMap();
        toolBar.add(actionMap.get("refresh"));
        return toolBar;
    }

    protected boolean isOnline() {
        return remoteService.isOnline();
    }

    @Override
    public void doOnEvent(ApplicationEvent applicationEvent) {
        super.doOnEvent(applicationEvent);
        if (applicationEvent != null) {
            if (applicationEvent instanceof RefreshEvent) {
                // Skipped until the control is built, so refresh events that arrive before the
                // page is first shown do nothing.
                if (isControlCreated()) {
                    executeRefresh();
                }
                return;
            } else if (applicationEvent instanceof ConnectionEvent) {
                return;
            } else if (applicationEvent instanceof ElementReferenceEvent) {
                return;
            }
        }
    }
}
