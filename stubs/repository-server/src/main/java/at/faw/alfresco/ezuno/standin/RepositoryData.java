/*
 * Stand-in: the repository server's node access for the REST paths (an OpenCMIS session on the
 * served InMemory repository), the starting tree, copies, simple workflow actions, tags,
 * relationships and thumbnails.
 */
package at.faw.alfresco.ezuno.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;

public class RepositoryData {

    public static final String STORE = "workspace://SpacesStore/";
    public static final String SITES = "/Sites";
    public static final String DOCLIB = "documentLibrary";
    /** Thumbnail names and their longest side in pixels. */
    public static final Map<String, Integer> THUMBNAILS = new LinkedHashMap<>();
    static {
        THUMBNAILS.put("doclib", 100);
        THUMBNAILS.put("imgpreview", 960);
        THUMBNAILS.put("medium", 160);
        THUMBNAILS.put("avatar", 64);
        THUMBNAILS.put("avatar32", 32);
    }

    private Session session;
    private final Map<String, byte[]> thumbnailCache = new ConcurrentHashMap<>();

    public void connect(String browserUrl, String repositoryId, String user, String password) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.BROWSER_URL, browserUrl);
        parameters.put(SessionParameter.REPOSITORY_ID, repositoryId);
        parameters.put(SessionParameter.USER, user);
        parameters.put(SessionParameter.PASSWORD, password);
        session = SessionFactoryImpl.newInstance().createSession(parameters);
        OperationContext context = session.createOperationContext();
        context.setCacheEnabled(false);
        context.setIncludeRelationships(IncludeRelationships.BOTH);
        session.setDefaultContext(context);
    }

    public Session getSession() {
        return session;
    }

    // ---- ids

    public static String toObjectId(String nodeRefOrId) {
        String id = nodeRefOrId.contains("/") ? nodeRefOrId.substring(nodeRefOrId.lastIndexOf('/') + 1) : nodeRefOrId;
        int semicolon = id.indexOf(';');
        return semicolon < 0 ? id : id.substring(0, semicolon);
    }

    public static String nodeId(CmisObject object) {
        return toObjectId(object.getId());
    }

    public static String toNodeRef(CmisObject object) {
        return STORE + nodeId(object);
    }

    public CmisObject getNode(String nodeRefOrId) {
        try {
            return session.getObject(toObjectId(nodeRefOrId));
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    public CmisObject getByPath(String path) {
        try {
            return session.getObjectByPath(path);
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    public static String path(CmisObject object) {
        if (object instanceof Folder) {
            return ((Folder) object).getPath();
        }
        if (object instanceof FileableCmisObject) {
            List<String> paths = ((FileableCmisObject) object).getPaths();
            return paths.isEmpty() ? null : paths.get(0);
        }
        return null;
    }

    public List<Folder> getSiteFolders() {
        List<Folder> sites = new ArrayList<>();
        CmisObject root = getByPath(SITES);
        if (root instanceof Folder) {
            for (CmisObject child : ((Folder) root).getChildren()) {
                if (child instanceof Folder) {
                    sites.add((Folder) child);
                }
            }
        }
        return sites;
    }

    public Folder getSiteFolder(String shortName) {
        CmisObject site = getByPath(SITES + "/" + shortName);
        return site instanceof Folder ? (Folder) site : null;
    }

    /** All documents below the folder, depth first. */
    public List<Document> getDocuments(Folder folder) {
        List<Document> documents = new ArrayList<>();
        for (CmisObject child : folder.getChildren()) {
            if (child instanceof Document) {
                documents.add((Document) child);
            } else if (child instanceof Folder) {
                documents.addAll(getDocuments((Folder) child));
            }
        }
        return documents;
    }

    // ---- starting tree

    public void seed() throws IOException {
        Folder root = session.getRootFolder();
        Folder sites = folder(root, "Sites", "cmis:folder", null);
        Folder demo = site(sites, "demo", "Demo", "The public demo site", "PUBLIC");
        Folder projects = site(sites, "projects", "Projects", "A private project site", "PRIVATE");
        Folder demoLib = folder(demo, DOCLIB, "cmis:folder", null);
        Folder projectsLib = folder(projects, DOCLIB, "cmis:folder", null);
        Folder inbox = folder(demoLib, "Inbox", "cmis:folder", null);
        Folder approved = folder(demoLib, "Approved", "cmis:folder", null);

        // The category tree below cm:generalclassifiable: the repository keeps a category's subcategories as its
        // children, here they are related to it.
        CmisObject regions = category("Regions", null);
        CmisObject europe = category("Europe", regions);
        category("Languages", null);

        Map<String, Object> tagged = new HashMap<>();
        tagged.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, List.of("P:cm:titled", "P:cm:taggable", "P:cm:generalclassifiable"));
        tagged.put("cm:title", "Welcome");
        // Here cm:taggable holds the tag names themselves; in Alfresco it holds references to the
        // tag nodes.
        tagged.put("cm:taggable", List.of("welcome", "demo"));
        tagged.put("cm:categories", List.of(toNodeRef(europe)));
        Document welcome = document(demoLib, "Welcome.txt", "text/plain", "Welcome to the demo site.\nThis file lives in the document library.\n".getBytes(StandardCharsets.UTF_8), tagged);
        Map<String, Object> reviewed = new HashMap<>();
        reviewed.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, List.of("P:cm:taggable", "P:app:simpleworkflow"));
        reviewed.put("cm:taggable", List.of("demo", "report"));
        reviewed.put("app:approveStep", "Approve");
        reviewed.put("app:approveFolder", toNodeRef(approved));
        reviewed.put("app:approveMove", Boolean.TRUE);
        Document report = document(inbox, "Report.pdf", "application/pdf", pdf("Quarterly report"), reviewed);
        Document picture = document(demoLib, "Picture.png", "image/png", png(), null);
        document(projectsLib, "Plan.txt", "text/plain", "Project plan\n".getBytes(StandardCharsets.UTF_8), null);
        relate("R:cm:references", report, welcome);
        relate("R:cm:references", picture, welcome);

        Folder homes = folder(root, "User Homes", "cmis:folder", null);
        for (String user : List.of("admin", "alice", "bob")) {
            folder(homes, user, "cmis:folder", null);
        }
        Folder dictionary = folder(root, "Data Dictionary", "F:cm:systemfolder", null);
        Folder templates = folder(dictionary, "Node Templates", "cmis:folder", null);
        document(templates, "Letter.txt", "text/plain", "Dear ...\n".getBytes(StandardCharsets.UTF_8), null);
        Folder scripts = folder(dictionary, "Scripts", "cmis:folder", null);
        document(scripts, "hello.js", "application/javascript", "print('hello');\n".getBytes(StandardCharsets.UTF_8), null);
        Folder ezuno = folder(dictionary, "ezuno", "cmis:folder", null);
        Folder forms = folder(folder(ezuno, "config", "cmis:folder", null), "forms", "cmis:folder", null);
        try (InputStream in = RepositoryData.class.getResourceAsStream("/standin-forms.xml")) {
            document(forms, "forms.xml", "text/xml", in.readAllBytes(), null);
        }
        folder(ezuno, "plugins", "cmis:folder", null);
        Folder license = folder(ezuno, "license", "cmis:folder", null);
        folder(license, "active", "cmis:folder", null);
        folder(license, "request", "cmis:folder", null);
    }

    private Folder site(Folder sites, String shortName, String title, String description, String visibility) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, List.of("P:cm:titled"));
        properties.put("cm:title", title);
        properties.put("cm:description", description);
        properties.put("st:sitePreset", "site-dashboard");
        properties.put("st:siteVisibility", visibility);
        return folder(sites, shortName, "F:st:site", properties);
    }

    public Folder folder(Folder parent, String name, String type, Map<String, Object> extra) {
        Map<String, Object> properties = new HashMap<>();
        if (extra != null) {
            properties.putAll(extra);
        }
        properties.put(PropertyIds.OBJECT_TYPE_ID, type);
        properties.put(PropertyIds.NAME, name);
        return parent.createFolder(properties);
    }

    public Document document(Folder parent, String name, String mimeType, byte[] content, Map<String, Object> extra) {
        Map<String, Object> properties = new HashMap<>();
        if (extra != null) {
            properties.putAll(extra);
        }
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        properties.put(PropertyIds.NAME, name);
        ContentStream stream = session.getObjectFactory().createContentStream(name, content.length, mimeType, new ByteArrayInputStream(content));
        return parent.createDocument(properties, stream, VersioningState.MAJOR);
    }

    private CmisObject category(String name, CmisObject parent) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "I:cm:category");
        properties.put(PropertyIds.NAME, name);
        CmisObject category = session.getObject(session.createItem(properties, null));
        if (parent != null) {
            relate("R:cm:subcategories", parent, category);
        }
        return category;
    }

    private void relate(String type, CmisObject source, CmisObject target) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, type);
        properties.put(PropertyIds.NAME, source.getName() + " -> " + target.getName());
        properties.put(PropertyIds.SOURCE_ID, source.getId());
        properties.put(PropertyIds.TARGET_ID, target.getId());
        session.createRelationship(properties);
    }

    private static byte[] pdf(String text) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 24);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 110, 180));
        g.fillRect(0, 0, 320, 200);
        g.setColor(Color.ORANGE);
        g.fillOval(110, 50, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- copies and actions

    /** Copies the node into the folder; a taken name becomes "Copy of ...". */
    public CmisObject copy(CmisObject source, Folder target) {
        String name = source.getName();
        while (getByPath(childPath(target, name)) != null) {
            name = "Copy of " + name;
        }
        if (source instanceof Document) {
            Document document = (Document) source;
            Map<String, Object> properties = new HashMap<>();
            properties.put(PropertyIds.NAME, name);
            return document.copy(target, properties, null, null, null, null, session.getDefaultContext());
        }
        Folder folder = (Folder) source;
        Map<String, Object> properties = new HashMap<>();
        // A copied folder keeps only its type and aspect list, not its other property values; a
        // copy in Alfresco carries those properties over.
        properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, folder.getPropertyValue(PropertyIds.SECONDARY_OBJECT_TYPE_IDS));
        Folder copy = folder(target, name, folder.getType().getId(), properties);
        for (CmisObject child : folder.getChildren()) {
            copy(child, copy);
        }
        return copy;
    }

    private static String childPath(Folder folder, String name) {
        return folder.isRootFolder() ? "/" + name : folder.getPath() + "/" + name;
    }

    /**
     * Runs a simple workflow step on the node: moves (or copies) it to the step's folder. Returns
     * false for an unknown action.
     */
    public boolean runAction(String actionName, CmisObject node) {
        String prefix;
        if ("accept-simpleworkflow".equals(actionName)) {
            prefix = "app:approve";
        } else if ("reject-simpleworkflow".equals(actionName)) {
            prefix = "app:reject";
        } else {
            return false;
        }
        List<String> aspects = new ArrayList<>(secondaryTypes(node));
        if (!aspects.contains("P:app:simpleworkflow")) {
            throw new IllegalStateException("Node has no simple workflow: " + toNodeRef(node));
        }
        String folderRef = node.getPropertyValue(prefix + "Folder");
        CmisObject folder = folderRef == null ? null : getNode(folderRef);
        if (!(folder instanceof Folder)) {
            throw new IllegalStateException("No " + prefix + "Folder on " + toNodeRef(node));
        }
        // The aspect stays: the InMemory server keeps the values of a removed aspect's properties,
        // which leaves the node unreadable for clients.
        boolean move = Boolean.TRUE.equals(node.getPropertyValue(prefix + "Move"));
        if (move && node instanceof FileableCmisObject) {
            FileableCmisObject fileable = (FileableCmisObject) node;
            ObjectId parent = fileable.getParents().get(0);
            fileable.move(parent, (Folder) folder);
        } else {
            copy(node, (Folder) folder);
        }
        return true;
    }

    public static List<String> secondaryTypes(CmisObject node) {
        List<String> ids = node.getPropertyValue(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
        return ids == null ? List.of() : ids;
    }

    // ---- tags and relationships

    /** Tag name to count over the documents below the folder. */
    public Map<String, Integer> countTags(Folder folder) {
        Map<String, Integer> counts = new HashMap<>();
        for (Document document : getDocuments(folder)) {
            List<Object> tags = document.getPropertyValue("cm:taggable");
            if (tags != null) {
                for (Object tag : tags) {
                    counts.merge(String.valueOf(tag), 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /** Nodes related to the node, in the direction, of the relationship type (null for all). */
    public List<CmisObject> getRelated(CmisObject node, boolean targets, String relationshipType) {
        List<CmisObject> related = new ArrayList<>();
        RelationshipDirection direction = targets ? RelationshipDirection.SOURCE : RelationshipDirection.TARGET;
        for (Relationship relationship : session.getRelationships(node, true, direction, null, session.getDefaultContext())) {
            if (relationshipType == null || relationshipType.equals(relationship.getType().getId())) {
                related.add(session.getObject(targets ? relationship.getTargetId() : relationship.getSourceId()));
            }
        }
        return related;
    }

    // ---- thumbnails

    public static boolean isRenderable(String mimeType) {
        return mimeType != null && (mimeType.equals("application/pdf") || mimeType.startsWith("image/") || mimeType.startsWith("text/"));
    }

    /** The thumbnail as PNG, or null when the content cannot be rendered. */
    public byte[] thumbnail(Document document, String name) throws IOException {
        Integer size = THUMBNAILS.get(name);
        if (size == null || !isRenderable(document.getContentStreamMimeType())) {
            return null;
        }
        String key = document.getId() + "/" + document.getChangeToken() + "/" + name;
        byte[] cached = thumbnailCache.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage source = render(document);
        if (source == null) {
            return null;
        }
        byte[] png = scale(source, size);
        thumbnailCache.put(key, png);
        return png;
    }

    private BufferedImage render(Document document) throws IOException {
        String mimeType = document.getContentStreamMimeType();
        try (InputStream in = document.getContentStream().getStream()) {
            if (mimeType.equals("application/pdf")) {
                try (PDDocument pdf = PDDocument.load(in)) {
                    return new PDFRenderer(pdf).renderImageWithDPI(0, 72);
                }
            }
            if (mimeType.startsWith("image/")) {
                return ImageIO.read(in);
            }
            String text = new String(in.readNBytes(4096), StandardCharsets.UTF_8);
            BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 600, 800);
            g.setColor(Color.BLACK);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
            int y = 40;
            for (String line : text.split("\n")) {
                if (y > 780) {
                    break;
                }
                g.drawString(line, 20, y);
                y += 24;
            }
            g.dispose();
            return image;
        }
    }

    /** A grey placeholder naming the file's extension. */
    public static byte[] placeholder(String fileName, String name) throws IOException {
        int size = THUMBNAILS.getOrDefault(name, 100);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 5)));
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        g.drawString(dot < 0 ? "?" : fileName.substring(dot + 1), size / 8, size / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] scale(BufferedImage source, int size) throws IOException {
        double factor = Math.min(1.0, (double) size / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(source.getHeight() * factor));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static BigInteger size(Document document) {
        return BigInteger.valueOf(document.getContentStreamLength());
    }
}
