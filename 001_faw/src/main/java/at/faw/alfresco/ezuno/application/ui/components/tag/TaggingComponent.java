/*
 * Builds an editable tag view: a flow panel holding one hand-cursor label per chosen tag, followed
 * by a text field that auto-completes against the store of tags not yet chosen. addTag and
 * removeTag keep the chosen tags, their labels and the store in step. Adding takes a tag out of
 * the store, and removing puts it back. addTag needs the panel that createControl creates, so
 * createControl must run first.
 */
package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.application.ui.components.AbstractViewComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.apache.commons.collections.list.SetUniqueList;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;
import org.jdesktop.swingx.painter.RectanglePainter;

public class TaggingComponent extends AbstractViewComponent {

    // TAG:

    public static class Tag {

        private Icon icon;
        private String name;

        public Tag(String name, Icon icon) {
            this.icon = icon;
            this.name = name;
        }

        public Icon getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hash cover both fields by reflection. Two tags with the same name but
            // different icons are therefore distinct in the set, the store and the label map.
            return EqualsBuilder.reflectionEquals(this, obj, false);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this, false);
        }

    }

    // TAGGING:

    private Set<Tag> tags;
    /**
     * SetUniqueList ignores adding a tag that is already in the list, so repeated removals cannot
     * duplicate a tag in the store.
     */
    private List<Tag> store;
    /**
     * Bidirectional map from each shown tag to its label. removeTag uses it to find the label to
     * take off its parent.
     */
    private BiMap<Tag, JXLabel> labels;
    private JPanel panel;
    private Cursor cursor;

    public TaggingComponent(Collection<Tag> tags, Collection<Tag> store) {
        this.tags = new LinkedHashSet<>();
        this.store = SetUniqueList.decorate(new ArrayList<>());
        // Chosen tags are not taken out of the store here; addTag does that when createControl
        // shows them.
        this.tags.addAll(tags);
        this.store.addAll(store);
        this.labels = HashBiMap.create();
        this.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    public Set<Tag> getTags() {
        return tags;
    }

    // ABSTRACT VIEW COMPONENT:

    @Override
    protected Component createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        // main panel:
        this.panel = factory.createPanel(new FlowLayout(FlowLayout.LEADING));
        // tags:
        for (Tag tag : tags) {
            addTag(tag);
        }
        // default tag field:
        JXTextField tagField = createTagField();
        panel.add(tagField);
        // panel:
        return this.panel;
    }

    // TAGS:

    protected void addTag(Tag tag) {
        JXLabel label = createTagLabel(tag);
        // Inserts after the existing labels, so once the text field is present it stays last.
        panel.add(label, labels.size());
        // link:
        labels.put(tag, label);
        // remove from store:
        store.remove(tag);
    }

    protected void removeTag(Tag tag) {
        // A tag without a label is only dropped from the set and is not returned to the store.
        JXLabel label = labels.get(tag);
        if (label != null) {
            label.getParent().remove(label);
            // add to store:
            store.add(tag);
        }
        // unlink:
        labels.remove(tag);
        tags.remove(tag);
    }

    // COMPONENTS:

    protected JXTextField createTagField() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JXTextField field = factory.createTextField();
        // decoration:
        AutoCompleteDecorator.decorate(field, store, false, new ObjectToStringConverter() {
            @Override
            public String getPreferredStringForItem(Object item) {
                return ((Tag) item).getName();
            }
        });
        // field:
        return field;
    }

    protected JXLabel createTagLabel(Tag tag) {
        ComponentFactory factory = ComponentFactory.getInstance();
        // label:
        JXLabel label = factory.createLabel();
        label.setText(tag.getName());
        label.setIcon(tag.getIcon());
        label.setCursor(cursor);
        // Paints a rounded grey rectangle with a darker grey outline behind the label.
        label.setBackgroundPainter(new RectanglePainter(0, 0, 0, 0, 10, 10, true, Color.GRAY, 1.0f, Color.GRAY.darker()));
        // label:
        return label;
    }

}
