package at.faw.alfresco.ezuno.application.ui.components;

import java.awt.Component;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.jdesktop.swingx.MultiSplitLayout.Divider;
import org.jdesktop.swingx.MultiSplitLayout.Leaf;
import org.jdesktop.swingx.MultiSplitLayout.Node;
import org.jdesktop.swingx.MultiSplitLayout.Split;

/**
 * Dashboard pane layout templates. Intended for use with MultiSplitPane.
 */
public class DashboardLayouts
{
    /**
     * Key for the master panel in a master detail layout.
     */
    public static final String MASTER_NODE = "master";
    
    /**
     * Key for the detail panel in a master detail layout.
     */
    public static final String DETAIL_NODE = "detail";
    
    /**
     * Key for the source panel.
     */
    public static final String SOURCE_NODE = "source";
    
    /**
     * A MasterDetail layout where master and detail are equal.
     */
    public static final Node MASTER_DETAIL_LAYOUT_HORIZONTAL = new HorizontalMasterDetailLayout();
    
    /**
     * Row split with equally weighted master and detail leaves.
     */
    private static final class HorizontalMasterDetailLayout extends Split
    {
        private static final long serialVersionUID = 1L;
        
        public HorizontalMasterDetailLayout()
        {
            Leaf master = new Leaf(MASTER_NODE);
            // Equal weights of 0.5 share the space evenly between master and detail.
            master.setWeight(0.5d);
            
            Leaf detail = new Leaf(DETAIL_NODE);
            detail.setWeight(0.5d);
            
            setChildren(master, new Divider(), detail);
        }
    }
    
    /**
     * A MasterDetail layout where master and detail are equal.
     */
    public static final Node MASTER_DETAIL_LAYOUT_VERTICAL = new VerticalMasterDetailLayout();
    
    /**
     * Column split with equally weighted master and detail leaves.
     */
    private static final class VerticalMasterDetailLayout extends Split
    {
        private static final long serialVersionUID = 1L;
        
        public VerticalMasterDetailLayout()
        {
            // false makes this a column split, with master stacked above detail.
            setRowLayout(false);
            
            Leaf master = new Leaf(MASTER_NODE);
            master.setWeight(0.5d);
            
            Leaf detail = new Leaf(DETAIL_NODE);
            detail.setWeight(0.5d);
            
            setChildren(master, new Divider(), detail);
        }
    }
    
    /**
     * A horizontal SourceList layout with a narrow source and a wide detail panel.
     */
    public static final Node SOURCE_LIST_LAYOUT_HORIZONTAL = new SourceListLayout(true);
    
    /**
     * A vertical SourceList layout with a narrow source and a wide detail panel.
     */
    public static final Node SOURCE_LIST_LAYOUT_VERTICAL = new SourceListLayout(false);
    
    /**
     * Split with the source leaf weighted 0.2 and the detail leaf weighted 0.8.
     */
    private static final class SourceListLayout extends Split
    {
        private static final long serialVersionUID = 1L;
        
        public SourceListLayout(boolean horizontal)
        {
            // a split is a row layout by default
            if (horizontal)
            {
                Leaf source = new Leaf(SOURCE_NODE);
                // Weights of 0.2 and 0.8 give the source one fifth of the space and the detail
                // four fifths.
                source.setWeight(0.2d);
                
                Leaf detail = new Leaf(DETAIL_NODE);
                detail.setWeight(0.8d);
                
                setChildren(source, new Divider(), detail);
            }
            else
            {
                setRowLayout(false);
                
                Leaf source = new Leaf(SOURCE_NODE);
                source.setWeight(0.2d);
                
                Leaf detail = new Leaf(DETAIL_NODE);
                detail.setWeight(0.8d);
                
                setChildren(source, new Divider(), detail);
            }
        }
    }
    
    /**
     * Shows or hides the given node. The name given is the <b>name</b> of the receiver element that will be shown or hidden.
     * @param splitPane the split pane
     * @param node the name of the node
     * @param visible should be visible
     */
    public static void showNode(JXMultiSplitPane splitPane, String node, boolean visible)
    {
        // The pane must use a MultiSplitLayout, and the name is resolved against its current
        // model.
        MultiSplitLayout layout = (MultiSplitLayout) splitPane.getLayout();
        Node value = layout.getNodeForName(node);
        showNode(splitPane, value, visible);
    }
    
    /**
     * Shows or hides the given node. The node given is the <b>receiver</b> element that will be shown or hidden.
     * @param splitPane the split pane
     * @param node the node
     * @param visible should be visible
     */
    public static void showNode(JXMultiSplitPane splitPane, Node node, boolean visible)
    {
        MultiSplitLayout layout = (MultiSplitLayout) splitPane.getLayout();
        // The Swing component's visibility is changed first, so it matches the node changed below.
        Component component = layout.getComponentForNode(node);
        if (component != null)
        {
            component.setVisible(visible);
        }
        
        if (node != null)
        {
            node.setVisible(visible);
            // A passed node must have a Split parent.
            Split parent = node.getParent();
            if (!visible)
            {
                // hide this component
                parent.hide(node);
                // When hiding leaves the parent with nothing visible, the parent itself is hidden
                // within its own parent.
                if (!parent.isVisible())
                {
                    // the parent is not visible anymore ... we need to hide the
                    // the parent (of the parent)
                    Split grandParent = parent.getParent();
                    if (grandParent != null)
                    {
                        grandParent.hide(parent);
                    }
                }
                // Dividers are re-checked upward through every invisible ancestor. The walk stops
                // at the first visible one or at the top of the tree.
                parent.checkDividers(parent);
                while (!parent.isVisible())
                {
                    // the current node (the parent) must not be visible ... check
                    // the next upper (grand)parent as well
                    parent = parent.getParent();
                    if (parent == null)
                    {
                        break;
                    }
                    parent.checkDividers(parent);
                }
            }
            else
            {
                // make this component visible
                parent.restoreDividers(parent);
            }
        }
    }
}
