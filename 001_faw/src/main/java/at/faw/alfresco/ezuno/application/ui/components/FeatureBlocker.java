package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.pages.Page;
import at.faw.alfresco.ezuno.application.ui.pages.PageDescriptor;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <p>
 * A view component shown in place of a blocked feature, offering to close it
 * or to open the feature's request page.
 */
public class FeatureBlocker extends BaseViewComponent
{
    /**
     * This is the prefix of the resource keys. For example, "search" gives
     * "search.blocked.message" and "search.blocked.url".
     */
    private String feature;
    private PageDescriptor backPage;
    private boolean upgrade;

    /**
     * Public constructor to create a {@link FeatureBlocker}.
     * @param feature the feature name, used as prefix of the resource keys
     * @param upgrade upgrade = {@code true} or update = {@code false}
     */
    public FeatureBlocker(String feature, boolean upgrade)
    {
        this(feature, upgrade, null);
    }

    /**
     * Public constructor to create a {@link FeatureBlocker}.
     * @param feature the feature name, used as prefix of the resource keys
     * @param upgrade upgrade = {@code true} or update = {@code false}
     * @param backPage the page to return to when closing this blocker
     */
    public FeatureBlocker(String feature, boolean upgrade, PageDescriptor backPage)
    {
        this.feature = feature;
        this.upgrade = upgrade;
        this.backPage = backPage;
    }

    /**
     * @return {@code true} if this an upgrade, otherwise an update
     */
    public boolean isUpgrade()
    {
        return upgrade;
    }

    /**
     * @return {@code true} if this an update, otherwise an upgrade
     */
    public boolean isUpdate()
    {
        return !isUpgrade();
    }

    @Override
    protected JComponent createControl()
    {
        ResourceMap resourceMap = getResourceMap();
        ActionMap actionMap = getActionMap();
        ComponentFactory factory = ComponentFactory.getInstance();

        JPanel control = factory.createPanel();
        control.setLayout(new BoxLayout(control, BoxLayout.Y_AXIS));
        control.setOpaque(false);
        control.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // For example, the feature "export" gives the key "export.blocked.message".
        String messageKey = new StringBuilder(feature).append(".blocked.").append("message").toString();

        JLabel messageLabel = factory.createLabel(resourceMap.getString(messageKey), SwingConstants.CENTER);
        messageLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the message always runs the request action, even for an update, where no
        // request button is shown.
        messageLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                executeAction(actionMap.get("request"), FeatureBlocker.this);
            }
        });
        messageLabel.setAlignmentX(0.5f);
        control.add(messageLabel);

        ButtonBarBuilder buttonBar = new ButtonBarBuilder();
        buttonBar.addGlue();
        // The request button appears only for an upgrade. Close is always offered.
        if (isUpgrade() == true)
        {
            buttonBar.addButton(actionMap.get("request"));
        }
        buttonBar.addButton(actionMap.get("close"));
        buttonBar.addGlue();
        buttonBar.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        buttonBar.opaque(false);
        control.add(buttonBar.build());

        return control;
    }

    /**
     * Closes this blocker.
     */
    @Action
    public void close()
    {
        Window window = getWindow();
        // Without a window, close does nothing.
        if (window != null)
        {
            // Without a back page, close returns to the main page of the window's page registry.
            if (backPage == null)
            {
                Page page = window.getPageRegistry().getMainPage();
                window.showPage(page.getPageDescriptor().getId());
            }
            else
            {
                window.showPage(backPage.getId());
            }
        }
    }

    /**
     * Opens the feature's request URL from the resources in the browser.
     */
    @Action
    public void request()
    {
        ResourceMap resourceMap = getResourceMap();
        // The URL comes from the "<feature>.blocked.url" resource.
        String url = resourceMap.getString(new StringBuilder(feature).append(".blocked.").append("url").toString());
        getDesktopService().openBrowser(url);
    }

    protected DesktopService getDesktopService()
    {
        // The service is looked up from the application on every call.
        return getApplication().getBean(DesktopService.class);
    }
}
