package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.tree.ElementReferenceTreeRenderer;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Tree cell renderer showing the element reference label followed by the tags installed on its
 * {@link TagControl}.
 */
public class TagTreeCellRenderer extends ElementReferenceTreeRenderer {

    private static final long serialVersionUID = 1L;

    private TagControl control = new TagControl(this);

    public TagTreeCellRenderer(ElementReferenceLabelProvider labelProvider) {
        super(labelProvider);
    }

    public TagControl getControl() {
        return control;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The label is configured first, then the TagControl renders the tags beside it.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        return control.render(value, sel, hasFocus);
    }
}
