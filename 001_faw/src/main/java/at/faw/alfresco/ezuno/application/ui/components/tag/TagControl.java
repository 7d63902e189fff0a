/*
 * Panel showing an optional component followed by a row of tag labels, each paired with a
 * TagRenderer. Every render call hands the same value to each renderer, which sets that label's
 * tool-tip and visibility, and then relayouts the panel. The panel's own tool-tip joins the
 * tool-tips of the labels that are visible after the last render.
 */
package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.RectanglePainter;

public class TagControl extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, so tags are rendered and appear in the combined tool-tip in the order
     * they were installed. Transient keeps the map out of serialization.
     */
    private transient Map<JXLabel, TagRenderer> tagLabelRendererMap;
    private JPanel tags;
    /**
     * Stays null when no component is given, but it is still passed to every renderer.
     */
    private JComponent taggable;

    public TagControl() {
        this(null);
    }

    public TagControl(JComponent taggable) {
        this.tagLabelRendererMap = new LinkedHashMap<JXLabel, TagRenderer>();
        ComponentFactory factory = ComponentFactory.getInstance();
        // configuration:
        this.setLayout(new HorizontalLayout(0));
        this.setBorder(BorderFactory.createEmptyBorder());
        this.setOpaque(false);
        // placed renderers:
        tags = factory.createPanel(new HorizontalLayout(3));
        tags.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
        tags.setOpaque(false);
        // With a taggable component, that component is added first, so it sits left of the tags in
        // the horizontal layout.
        if (taggable == null) {
            this.add(tags);
        } else {
            this.taggable = taggable;
            this.add(taggable);
            this.add(tags);
        }
    }

    // TOOL-TIP:

    public boolean hasTags() {
        return !tagLabelRendererMap.isEmpty();
    }

    @Override
    public String getToolTipText() {
        StringBuilder sb = new StringBuilder();
        // Hidden labels and null tool-tips are skipped, and each other tool-tip gets a trailing
        // space. For example, "A" and "B" give "A B ", which is trimmed to "A B". When nothing is
        // collected, the result is null.
        for (JLabel label : tagLabelRendererMap.keySet()) {
            if (label.isVisible()) {
                String value = label.getToolTipText();
                if (value != null) {
                    sb.append(value);
                    sb.append(" ");
                }
            }
        }
        String toolTip = sb.toString();
        return StringUtils.trimToNull(toolTip);
    }

    protected JPanel getRenderer() {
        return this;
    }

    // TAGS:

    public void installTagLabel(TagRenderer tagRenderer) {
        installTagLabel("", null, null, null, null, tagRenderer);
    }

    public void installTagLabel(String title, Icon icon, TagRenderer tagRenderer) {
        installTagLabel(title, null, null, null, icon, tagRenderer);
    }

    public void installTagLabel(String title, Color background, Color foreground, TagRenderer tagRenderer) {
        installTagLabel(title, background, foreground, null, null, tagRenderer);
    }

    public void installTagLabel(String title, Color foreground, Icon icon, TagRenderer tagRenderer) {
        installTagLabel(title, null, foreground, null, icon, tagRenderer);
    }

    public void installTagLabel(String title, Color background, Color foreground, Icon icon, TagRenderer tagRenderer) {
        installTagLabel(title, background, foreground, null, icon, tagRenderer);
    }

    public void installTagLabel(String title, Color background, Color foreground, Color border, TagRenderer tagRenderer) {
        installTagLabel(title, background, foreground, border, null, tagRenderer);
    }

    public void installTagLabel(String title, Color background, Color foreground, Color border, Icon icon, TagRenderer tagRenderer) {
        // Any renderer is accepted, including null. A label with a null renderer is skipped by
        // doRender and keeps its installed look.
        JXLabel tagLabel = createTagLabel(title, background, foreground, border, icon);
        tags.add(tagLabel);
        tagLabelRendererMap.put(tagLabel, tagRenderer);
    }

    protected JXLabel createTagLabel(String title, Color background, Color foreground, Color border, Icon icon) {
        JXLabel tag = ComponentFactory.getInstance().createLabel(title, JXLabel.CENTER);
        tag.setToolTipText(title);
        if (background != null) {
            tag.setBackground(background);
            // The painter fills the label with the background colour. Turning opaque off stops
            // Swing's own background fill from painting underneath it.
            tag.setBackgroundPainter(new RectanglePainter(new Insets(0, 0, 0, 0), -1, -1, 0, 0, false, background, 0.0f, null));
            tag.setOpaque(false);
        }
        if (foreground != null) {
            tag.setForeground(foreground);
        }
        tag.setIcon(icon);
        // A 1 pixel line plus a 1 pixel empty border takes the same 2 pixels per side as the plain
        // empty border. Labels with and without a border line therefore stay the same size.
        if (border != null) {
            tag.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border, 1), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        } else {
            tag.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        }
        return tag;
    }

    // RENDER:

    public JPanel render(Object value, boolean selected, boolean focused) {
        // No builder is passed, so only the labels are updated. revalidate is needed because
        // renderers may change label visibility and thus the panel layout.
        doRender(null, value, selected, focused);
        revalidate();
        return this;
    }

    protected void doRender(StringBuilder builder, Object value, boolean selected, boolean focused) {
        // render fields:
        for (Map.Entry<JXLabel, TagRenderer> entry : tagLabelRendererMap.entrySet()) {
            TagRenderer renderer = entry.getValue();
            if (renderer != null) {
                JXLabel label = entry.getKey();
                renderer.render(taggable, label, value, selected, focused);
                // Covers a renderer that left the tool-tip blank or empty, which
                // AbstractTagLabelRenderer only handles for null.
                if (StringUtils.isBlank(label.getToolTipText())) {
                    label.setToolTipText(label.getText());
                }
                // tool-tip:
                if (builder != null) {
                    // Only visible labels contribute, each adding its trimmed text preceded by a
                    // space.
                    if (label.isVisible()) {
                        builder.append(" ");
                        builder.append(StringUtils.trimToEmpty(label.getText()));
                    }
                }
            }
        }
    }

    public Component getTaggable() {
        return taggable;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

}
