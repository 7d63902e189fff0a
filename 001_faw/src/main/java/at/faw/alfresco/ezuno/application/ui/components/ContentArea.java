/*
 * Holds a window's central content as named components inside a JXMultiSplitPane whose layout is
 * chosen per application type. Components and a border can be registered before the control
 * exists; createDashboard then adds them in registration order, while later add, remove and
 * setBorder calls act directly on the live pane. Mode and minimum size are only read while the
 * layout is built, so they must be set before the control is created. Single named nodes are shown
 * or hidden through DashboardLayouts.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.support.ApplicationType;
import at.faw.application.support.Platform;

import java.awt.Component;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.border.Border;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;

/** Standard content area for the central content of a window. */
public class ContentArea extends AbstractViewComponent
{
    /**
     * Content id to component, kept in insertion order; adding again under the same id replaces
     * the entry.
     */
    private Map<String, Component> components;
    
    /**
     * Per application type, either a ready MultiSplitLayout, a MultiSplitLayout.Node model, or any
     * other object whose string form is parsed as a layout model.
     */
    private Map<ApplicationType, Object> layouts = new EnumMap<ApplicationType, Object>(ApplicationType.class);

    private JXMultiSplitPane dashboard;
    private Border border;
    /**
     * Passed to setLayoutMode only when the layout is built from a Node or a parsed string.
     */
    private int mode;
    private int minSize;
    
    /**
     * Public constructor for a {@link ContentArea}.
     */
    public ContentArea()
    {
        this.components = new LinkedHashMap<String, Component>();
        this.mode = 0;
    }
    
    @Override
    protected JComponent createControl()
    {
        return this.dashboard = createDashboard();
    }
    
    @Override
    public JComponent getControl()
    {
        return (JComponent) super.getControl();
    }
    
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    
    public int getMode()
    {
        return mode;
    }
    
    public void setMinSize(int minSize)
    {
        this.minSize = minSize;
        // switch the layout to honour the user minimum size
        setMode(2);
    }
    
    public int getMinSize()
    {
        return minSize;
    }
    
    protected JXMultiSplitPane createDashboard()
    {
        ComponentFactory factory = ComponentFactory.getInstance();
        JXMultiSplitPane pane = factory.createMultiSplitPane(createDashboardLayout());
        
        for (Map.Entry<String, Component> component : this.components.entrySet())
        {
            pane.add(component.getValue(), component.getKey());
        }
        
        if (border != null)
        {
            pane.setBorder(border);
        }
        
        return pane;
    }
    
    protected MultiSplitLayout createDashboardLayout()
    {
        // Example: with no entry for the running application's type but one for DEFAULT, the
        // DEFAULT entry is used; with neither entry, creating the control fails.
        Object configuration = getLayout(Platform.getApplication());
        if (configuration == null)
        {
            configuration = getLayout(ApplicationType.DEFAULT);
            if (configuration == null)
            {
                throw new RuntimeException("No layout provided");
            }
        }
        
        // A ready layout is returned unchanged, so mode, weighting and minimum size are not
        // applied to it.
        if (configuration instanceof MultiSplitLayout)
        {
            return (MultiSplitLayout) configuration;
        }
        
        if (configuration instanceof MultiSplitLayout.Node)
        {
            MultiSplitLayout layout = new MultiSplitLayout();
            layout.setModel((MultiSplitLayout.Node) configuration);
            layout.setLayoutMode(getMode());
            layout.setLayoutByWeight(true);
            layout.setUserMinSize(getMinSize());
            return layout;
        }
        
        // Objects.toString turns any other value into the text that parseModel reads as a node
        // tree.
        MultiSplitLayout.Node model = MultiSplitLayout.parseModel(Objects.toString(configuration));
        MultiSplitLayout layout = new MultiSplitLayout(model);
        layout.setLayoutMode(getMode());
        layout.setLayoutByWeight(true);
        layout.setUserMinSize(getMinSize());
        return layout;
    }
    
    public void setBorder(Border border)
    {
        this.border = border;
        if (isControlCreated())
        {
            dashboard.setBorder(border);
        }
    }
    
    public void setLayout(ApplicationType type, Object layout)
    {
        this.layouts.put(type, layout);
    }
    
    public Object getLayout(ApplicationType type)
    {
        return this.layouts.get(type);
    }
    
    public void add(Component component, String contentId)
    {
        // put returns the component formerly stored under this id, which has to leave the pane
        // before the new one is added under the same name.
        Component previous = this.components.put(contentId, component);
        if (isControlCreated())
        {
            if (previous != null)
            {
                this.dashboard.remove(previous);
            }
            this.dashboard.add(component, contentId);
            update();
        }
    }
    
    public void remove(String contentId)
    {
        // Before the control exists nothing happens here, and the entry stays in the components
        // map in either case.
        if (isControlCreated())
        {
            Component component = this.components.get(contentId);
            if (component != null)
            {
                this.dashboard.remove(component);
                update();
            }
        }
    }
    
    public void show(String contentId)
    {
        // Tests the dashboard field instead of isControlCreated; the node is found by its layout
        // name, which is the content id.
        if (this.dashboard != null)
        {
            DashboardLayouts.showNode(dashboard, contentId, true);
        }
    }
    
    public void hide(String contentId)
    {
        if (this.dashboard != null)
        {
            DashboardLayouts.showNode(dashboard, contentId, false);
        }
    }
    
    public void update()
    {
        if (isControlCreated())
        {
            dashboard.revalidate();
            dashboard.repaint();
        }
    }
}
