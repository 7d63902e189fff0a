/*
 * Keeps the local catalogue of markings by id in insertion order, plus a two-way index between
 * node id parts and marking ids. marking2node and node2marking mirror each other: putNode, both
 * removeNode methods and clearNodes update both maps, and lookups read whichever side fits. Nodes
 * are stored by their Identity id part only, so every version of one element shares the same
 * markings, and getNodes rebuilds Identity objects from those plain ids. Marking labels come from
 * the application's resource map under keys of the form marking.<id>.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.application.ResourceMap;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Local marking information.
 */
public class Markings {

    /**
     * Maps a marking id to node id parts. The linked sets keep insertion order and hold each id
     * pair once.
     */
    private SetMultimap<String, String> marking2node = LinkedHashMultimap.create();
    private SetMultimap<String, String> node2marking = LinkedHashMultimap.create();
    private Map<String, Marking> markings = new LinkedHashMap<>();
    /**
     * Filled by getColors on its first call and reused afterwards.
     */
    private List<Colors.NamedColor> colors;

    public Markings() {
    }

    public void setMarkings(List<Marking> markings) {
        // Replaces the whole catalogue with fresh copies, so later changes to the passed list
        // don't reach the stored markings. Each copy has its label looked up before it is stored.
        this.markings = new LinkedHashMap<>();
        ResourceMap resourceMap = BaseApplication.getInstance().getResourceMap(this);
        for (Marking marking : markings) {
            Marking copy = createMarking(marking.getId(), marking.getName(), marking.getColor());
            updateMarkingLabel(resourceMap, copy);
            this.markings.put(copy.getId(), copy);
        }
    }

    protected void updateMarkingLabel(ResourceMap resourceMap, Marking marking) {
        // For example, id RED gives the key marking.RED.
        String baseKey = StringUtils.join(new String[]{"marking", marking.getId()}, '.');
        marking.setLabel(MessageSupport.getText(resourceMap, baseKey));
    }


    public void putMarking(Marking marking) {
        this.markings.put(marking.getId(), marking);
    }

    public void removeMarking(Marking marking) {
        markings.remove(marking.getId());
    }

    public List<Marking> getMarkings() {
        return new ArrayList<>(this.markings.values());
    }

    public Marking getMarking(String id) {
        return this.markings.get(id);
    }

    /**
     * Looks up by id part, so any version of the node matches.
     */
    public boolean hasMarking(Identity identity, Marking marking) {
        Set<String> values = node2marking.get(identity.getIdPart());
        if (!values.isEmpty()) {
            return values.contains(marking.getId());
        } else {
            return false;
        }
    }

    public List<Marking> getMarkings(Identity identity) {
        Set<String> values = node2marking.get(identity.getIdPart());
        if (values.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Marking ids that have no catalogue entry, for example after removeMarking, are left
            // out of the result.
            return values.stream().map(o -> markings.get(o)).filter(o -> Objects.nonNull(o)).collect(Collectors.toList());
        }
    }

    public void putNodes(Collection<Identity> identities, Marking marking) {
        for (Identity identity : identities) {
            putNode(identity, marking);
        }
    }

    /**
     * Both indexes receive the pair. Putting the same pair twice still leaves a single entry.
     */
    public void putNode(Identity identity, Marking marking) {
        marking2node.put(marking.getId(), identity.getIdPart());
        node2marking.put(identity.getIdPart(), marking.getId());
    }

    public void removeNode(Identity identity, Marking marking) {
        marking2node.remove(marking.getId(), identity.getIdPart());
        node2marking.remove(identity.getIdPart(), marking.getId());
    }

    public void removeNode(Identity identity) {
        // removeAll returns the marking ids that were attached to the node. Each of them is then
        // dropped from the reverse index too.
        Set<String> markings = node2marking.removeAll(identity.getIdPart());
        for (String marking : markings) {
            marking2node.remove(marking, identity.getIdPart());
        }
    }

    public List<Identity> getNodes(Marking marking) {
        Set<String> values = marking2node.get(marking.getId());
        if (values.isEmpty()) {
            return Collections.emptyList();
        } else {
            return values.stream().map(o -> new Identity(o)).collect(Collectors.toList());
        }
    }

    public Set<Identity> getNodes() {
        // keys() repeats a node once for each of its markings, and collecting into a set merges
        // those repeats.
        return node2marking.keys().stream().map(k -> new Identity(k)).collect(Collectors.toSet());
    }

    /**
     * Clears node assignments only. The marking catalogue stays as it is.
     */
    public void clearNodes() {
        marking2node.clear();
        node2marking.clear();
    }

    /**
     * @param colors when true create markings with color only
     */
    public List<Marking> createDefaultMarkings(boolean colors) {
        List<Marking> markings = new ArrayList<>();

        markings.add(createMarking("RED", null, new Color(0xFF6259)));
        markings.add(createMarking("ORANGE", null, new Color(0xFFAA33)));
        markings.add(createMarking("YELLOW", null, new Color(0xFFD632)));
        markings.add(createMarking("GREEN", null, new Color(0x83E160)));
        markings.add(createMarking("BLUE", null, new Color(0x45B9E0)));
        markings.add(createMarking("PURPLE", null, new Color(0xD68FE7)));
        markings.add(createMarking("GRAY", null, new Color(0xA5A5A7)));
        markings.add(createMarking("WHITE", null, Color.WHITE));

        if (!colors) {
            markings.add(createMarking("IMPORTANT", null, Color.WHITE));
            markings.add(createMarking("OFFICE", null, Color.WHITE));
            markings.add(createMarking("PRIVATE", null, Color.WHITE));
        }
        return markings;
    }

    public List<Colors.NamedColor> getColors() {
        // Built once from the color-only defaults, each labelled from the resource map. This
        // lookup asks for the application's resource map without passing this object, unlike
        // setMarkings.
        if (colors == null) {
            colors = new ArrayList<>();
            ResourceMap resourceMap = BaseApplication.getInstance().getResourceMap();
            for (Marking marking : createDefaultMarkings(true)) {
                updateMarkingLabel(resourceMap, marking);
                colors.add(new Colors.NamedColor(marking.getColor(), marking.getDisplayName()));
            }
        }
        return colors;
    }

    /**
     * Factory used by setMarkings and by the defaults, so a subclass can return its own Marking
     * type.
     */
    protected Marking createMarking(String id, String name, Color color) {
        return new Marking(id, name, color);
    }

}
