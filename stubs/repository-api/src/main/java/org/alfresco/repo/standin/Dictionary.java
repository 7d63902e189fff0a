/*
 * Stand-in: the repository's data dictionary, reduced to what the in-memory services need (the repository host is
 * not served): types with their parent, aspects, and the properties each declares, read from model XML files as the
 * host's dictionary bootstrap reads them (<model> with <namespaces>, <imports>, <types>, <aspects>).
 */
package org.alfresco.repo.standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.namespace.QName;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Dictionary {

    /** A type or aspect: its parent (or null) and the properties it declares. */
    public static final class ClassDef {
        private final QName name;
        private final QName parent;
        private final boolean aspect;
        private final List<QName> properties = new ArrayList<>();

        ClassDef(QName name, QName parent, boolean aspect) {
            this.name = name;
            this.parent = parent;
            this.aspect = aspect;
        }

        public QName getName() {
            return name;
        }

        public boolean isAspect() {
            return aspect;
        }

        public List<QName> getProperties() {
            return properties;
        }
    }

    private static final Map<QName, ClassDef> CLASSES = new ConcurrentHashMap<>();

    private List<String> models = new ArrayList<>();

    /**
     * Class path locations of model XML files.
     */
    public void setModels(List<String> models) {
        this.models = models;
    }

    public void init() {
        for (String model : models) {
            try (InputStream in = new ClassPathResource(model).getInputStream()) {
                load(in);
            } catch (Exception e) {
                throw new AlfrescoRuntimeException("Cannot read model " + model + ": " + e);
            }
        }
    }

    static void load(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(in);
        Map<String, String> prefixes = new HashMap<>();
        for (String tag : new String[] {"import", "namespace"}) {
            NodeList list = doc.getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                prefixes.put(e.getAttribute("prefix"), e.getAttribute("uri"));
            }
        }
        for (String tag : new String[] {"type", "aspect"}) {
            NodeList list = doc.getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if (!e.hasAttribute("name")) {
                    continue;
                }
                // Only the name, the parent and the property names are kept; Alfresco's dictionary
                // also reads mandatory aspects, associations, property data types and constraints,
                // which this stub skips.
                String parent = childText(e, "parent");
                ClassDef def = new ClassDef(resolve(prefixes, e.getAttribute("name")),
                        parent == null ? null : resolve(prefixes, parent), tag.equals("aspect"));
                // Property elements at any depth below the class count, so one under overrides is
                // listed as declared by this class too; Alfresco's dictionary treats an override
                // as changing an inherited property, not declaring a new one.
                NodeList props = e.getElementsByTagName("property");
                for (int p = 0; p < props.getLength(); p++) {
                    def.properties.add(resolve(prefixes, ((Element) props.item(p)).getAttribute("name")));
                }
                CLASSES.put(def.name, def);
            }
        }
    }

    private static String childText(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    private static QName resolve(Map<String, String> prefixes, String prefixed) {
        int colon = prefixed.indexOf(':');
        String uri = prefixes.get(prefixed.substring(0, colon));
        if (uri == null) {
            throw new AlfrescoRuntimeException("Unknown prefix in " + prefixed);
        }
        return QName.createQName(uri, prefixed.substring(colon + 1));
    }

    public static ClassDef getClass(QName name) {
        return CLASSES.get(name);
    }

    /**
     * True when cls is ofClass or derives from it.
     */
    public static boolean isSubClass(QName cls, QName ofClass) {
        for (QName c = cls; c != null; c = CLASSES.containsKey(c) ? CLASSES.get(c).parent : null) {
            if (c.equals(ofClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class and its parents, nearest first.
     */
    public static List<QName> getHierarchy(QName cls) {
        List<QName> result = new ArrayList<>();
        for (QName c = cls; c != null; c = CLASSES.containsKey(c) ? CLASSES.get(c).parent : null) {
            result.add(c);
        }
        return result;
    }

    /**
     * The aspect that declares this property, or null.
     */
    public static QName getDeclaringAspect(QName property) {
        for (ClassDef def : CLASSES.values()) {
            if (def.aspect && def.properties.contains(property)) {
                return def.name;
            }
        }
        return null;
    }
}
