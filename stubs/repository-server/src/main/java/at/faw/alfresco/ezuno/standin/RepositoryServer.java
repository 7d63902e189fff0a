/*
 * Stand-in: the repository server the desktop client runs against, on localhost only. One
 * command starts an embedded Jetty with CMIS (the OpenCMIS InMemory server: browser binding 1.1,
 * AtomPub 1.0 and 1.1), the REST paths of RestServlet behind TicketFilter, a starting tree, and an
 * embedded ActiveMQ broker with the client's topic.
 *
 * Arguments: [port]; system properties standin.port (8080), standin.broker
 * (tcp://localhost:61616), standin.topic (ezuno).
 */
package at.faw.alfresco.ezuno.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.standin.Authorities;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.MutableDocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.inmemory.ConfigConstants;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Content;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.DocumentVersion;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Filing;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.ObjectStore;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Relationship;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoredObject;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.VersionedDocument;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.impl.browser.CmisBrowserBindingServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.extensions.webscripts.servlet.WebScriptServlet;

/**
 * Starts an in-memory repository on localhost with four pieces. The first is a non-persistent
 * ActiveMQ broker with one topic. The second is a fixed set of people and groups. The third is an
 * OpenCMIS InMemory store, whose service is wrapped so that queries, object reads, child listings,
 * check-out, check-in and content updates answer more like the repository and use its version ids.
 * The fourth is one Jetty context that puts every CMIS binding, the REST servlet and the hosted
 * webscripts behind the same ticket filter. Unlike the repository, content, versions and messages
 * are not kept from one run to the next, because the broker is not persistent and each start
 * builds a new store.
 */
public class RepositoryServer {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryServer.class);

    public static final String CONTEXT = "/alfresco";
    public static final String REPOSITORY_ID = "-default-";
    public static final String BROWSER_PATH = "/api/-default-/public/cmis/versions/1.1/browser";
    public static final String ATOM_10_PATH = "/api/-default-/public/cmis/versions/1.0/atom";
    public static final String ATOM_11_PATH = "/api/-default-/public/cmis/versions/1.1/atom";

    private final int port;
    private final String brokerUrl;
    private final String topic;
    private Server server;
    private BrokerService broker;
    private InMemoryServiceFactoryImpl factory;

    public RepositoryServer(int port, String brokerUrl, String topic) {
        this.port = port;
        this.brokerUrl = brokerUrl;
        this.topic = topic;
    }

    /**
     * The repository's full text answers terms on a property (CONTAINS('faw:reviewer:"alice" or
     * faw:reviewer:"GROUP_x"'), the review inbox's query); InMemory searches content only, so a
     * CONTAINS made of such terms becomes comparisons of the property.
     */
    static String propertyTerms(String statement) {
        // Each prefix:name:"value" term becomes an equality on that property, so it matches only a
        // value equal to the whole quoted text, where the repository's full text matches a word of
        // the property. A CONTAINS that holds any other kind of term does not match this pattern
        // and is left as written, for the full-text check in query.
        Matcher contains = Pattern.compile("(?i)\\bCONTAINS\\('((?:\\s*[\\w-]+:[\\w-]+:\"[^\"]*\"\\s*(?:OR|AND)?)+)'\\s*\\)").matcher(statement);
        StringBuffer result = new StringBuffer();
        while (contains.find()) {
            Matcher term = Pattern.compile("(?i)([\\w-]+:[\\w-]+):\"([^\"]*)\"\\s*(OR|AND)?").matcher(contains.group(1));
            StringBuilder condition = new StringBuilder("(");
            while (term.find()) {
                condition.append(term.group(1)).append(" = '").append(term.group(2).replace("'", "\\'")).append("'");
                if (term.group(3) != null) {
                    condition.append(' ').append(term.group(3).toUpperCase()).append(' ');
                }
            }
            contains.appendReplacement(result, Matcher.quoteReplacement(condition.append(')').toString()));
        }
        contains.appendTail(result);
        return result.toString();
    }

    /**
     * The repository answers SELECT * FROM an aspect with the objects' ids (cmis:objectId is a
     * column of every aspect); InMemory gives the aspect's own properties only, so the aspect is
     * joined to the documents.
     */
    private String aspectQuery(String repositoryId, String statement) {
        Matcher select = Pattern.compile("(?is)\\s*SELECT\\s+\\*\\s+FROM\\s+([\\w:]+)\\s*(WHERE\\s.*)?").matcher(statement);
        if (select.matches() && factory.getStoreManger().getTypeManager(repositoryId).getTypeById("P:" + select.group(1)) != null) {
            return "SELECT d.*, a.* FROM cmis:document d JOIN " + select.group(1) + " a ON d.cmis:objectId = a.cmis:objectId "
                    + (select.group(2) == null ? "" : select.group(2));
        }
        return statement;
    }

    /**
     * Whether the object answers a full-text expression as the repository does, ignoring case: terms joined by OR
     * (AND between terms may be left out), each a word or "phrase" of its name, title, description or text content,
     * TAG:"name" one of its tags (cm:taggable), PATH:"/prefix:name/..." one of its paths (see paths), or
     * prefix:name:term a word of that property; * stands for any text.
     */
    static boolean fullText(ObjectStore store, StoredObject object, String text) {
        for (String alternative : text.split("\\s+OR\\s+")) {
            Matcher term = Pattern.compile("(?i)(?:([\\w-]+:[\\w-]+):)?(TAG:|PATH:)?(?:\"([^\"]*)\"|([^\\s\"]+))").matcher(alternative);
            boolean all = true;
            while (all && term.find()) {
                if ("AND".equals(term.group(4))) {
                    continue;
                }
                String value = (term.group(3) != null ? term.group(3) : term.group(4)).toLowerCase(Locale.ROOT);
                Pattern pattern = Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q"));
                if ("PATH:".equalsIgnoreCase(term.group(2))) {
                    Pattern path = pathPattern(value);
                    all = paths(store, object).stream().anyMatch(candidate -> path.matcher(candidate).matches());
                } else if (term.group(2) != null) {
                    all = values(object, "cm:taggable").stream().anyMatch(tag -> pattern.matcher(tag).matches());
                } else if (term.group(1) != null) {
                    all = values(object, term.group(1)).stream().anyMatch(property -> pattern.matcher(property).find());
                } else {
                    all = pattern.matcher(String.join(" ", values(object, PropertyIds.NAME)) + " " + String.join(" ", values(object, "cm:title"))
                            + " " + String.join(" ", values(object, "cm:description")) + " " + textContent(object).toLowerCase(Locale.ROOT)).find();
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static List<String> values(StoredObject object, String propertyId) {
        if (PropertyIds.NAME.equals(propertyId)) {
            return List.of(object.getName().toLowerCase(Locale.ROOT));
        }
        PropertyData<?> property = object.getProperties() == null ? null : object.getProperties().get(propertyId);
        List<String> values = new ArrayList<>();
        for (Object value : property == null ? List.of() : property.getValues()) {
            values.add(String.valueOf(value).toLowerCase(Locale.ROOT));
        }
        return values;
    }

    /**
     * A PATH of the repository's full text as a pattern of the paths below: each step a name (its prefix left out, an
     * ISO 9075 escape such as _x0020_ read) or * for any, and // for any steps between.
     */
    private static Pattern pathPattern(String path) {
        StringBuilder pattern = new StringBuilder();
        String[] steps = path.split("/", -1);
        for (int i = 1; i < steps.length; i++) {
            String name = Pattern.compile("_x(\\p{XDigit}{4})_").matcher(steps[i].replaceFirst("^[\\w-]+:", ""))
                    .replaceAll(escape -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
            pattern.append(steps[i].isEmpty() ? "(?:/[^/]+)*" : "*".equals(name) ? "/[^/]+" : "/" + Pattern.quote(name));
        }
        return Pattern.compile(pattern.toString());
    }

    /**
     * The object's paths as the repository's full text knows them, in lower case and without prefixes (a name stands
     * for its qualified name): a filed object's below company_home (the root folder), a category's below
     * generalclassifiable, and a classified object's below each of its categories (cm:categories).
     */
    private static List<String> paths(ObjectStore store, StoredObject object) {
        List<String> paths = new ArrayList<>();
        for (String parentId : object instanceof Filing ? ((Filing) object).getParentIds() : List.<String> of()) {
            paths.add(("/company_home" + store.getFolderPath(parentId) + "/").replace("//", "/") + object.getName());
        }
        if ("I:cm:category".equals(object.getTypeId())) {
            paths.add(categoryPath(store, object));
        }
        for (String category : values(object, "cm:categories")) {
            StoredObject node = store.getObjectById(RepositoryData.toObjectId(category));
            if (node != null) {
                paths.add(categoryPath(store, node) + "/" + object.getName());
            }
        }
        paths.replaceAll(path -> path.toLowerCase(Locale.ROOT));
        return paths;
    }

    /** A category's path, up along its cm:subcategories relationships (see RepositoryData.seed). */
    private static String categoryPath(ObjectStore store, StoredObject category) {
        List<StoredObject> parents = store.getRelationships(category.getId(), List.of("R:cm:subcategories"), RelationshipDirection.TARGET);
        return (parents.isEmpty() ? "/generalclassifiable"
                : categoryPath(store, store.getObjectById(((Relationship) parents.get(0)).getSourceObjectId()))) + "/" + category.getName();
    }

    private static String textContent(StoredObject object) {
        if (!(object instanceof Content) || !((Content) object).hasContent() || !((Content) object).getContent().getMimeType().startsWith("text/")) {
            return "";
        }
        try (InputStream in = ((Content) object).getContent().getStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The repository keeps a document's node id across its versions: a version's object id is
     * "<node id>;<version label>", a working copy's "<its node id>;pwc". InMemory gives each version an id of its
     * own, so the ids of a call and of its answer are translated on every call of the service.
     */
    private CmisService versionIds(CmisService service) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
            interfaces.addAll(List.of(type.getInterfaces()));
        }
        return (CmisService) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] instanceof String) {
                    args[i] = internalId((String) args[i]);
                } else if (args[i] instanceof Holder && ((Holder<?>) args[i]).getValue() instanceof String) {
                    ((Holder<String>) args[i]).setValue(internalId(((Holder<String>) args[i]).getValue()));
                } else if (args[i] instanceof Properties) {
                    translateIds((Properties) args[i], false);
                }
            }
            Object result;
            try {
                result = method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] instanceof Holder && ((Holder<?>) args[i]).getValue() instanceof String) {
                    ((Holder<String>) args[i]).setValue(externalId(((Holder<String>) args[i]).getValue()));
                }
            }
            return result instanceof String ? externalId((String) result) : externalIds(result);
        });
    }

    private String internalId(String id) {
        Matcher version = Pattern.compile("(?:" + Pattern.quote(RepositoryData.STORE) + ")?(\\d+);(pwc|\\d+\\.\\d+)").matcher(id);
        if (!version.matches()) {
            return id;
        }
        StoredObject object = factory.getStoreManger().getObjectStore(REPOSITORY_ID).getObjectById(version.group(1));
        if (object instanceof VersionedDocument) {
            for (DocumentVersion candidate : ((VersionedDocument) object).getAllVersions()) {
                if (candidate.getVersionLabel().equals(version.group(2))) {
                    return candidate.getId();
                }
            }
        }
        return version.group(1);
    }

    private String externalId(String id) {
        StoredObject object = factory.getStoreManger().getObjectStore(REPOSITORY_ID).getObjectById(id);
        if (!(object instanceof DocumentVersion)) {
            return id;
        }
        DocumentVersion version = (DocumentVersion) object;
        return version.isPwc() ? id + ";pwc" : version.getParentDocument().getId() + ";" + version.getVersionLabel();
    }

    private Object externalIds(Object answer) {
        if (answer instanceof ObjectData) {
            translateIds(((ObjectData) answer).getProperties(), true);
            externalIds(((ObjectData) answer).getRelationships());
        } else if (answer instanceof ObjectList) {
            externalIds(((ObjectList) answer).getObjects());
        } else if (answer instanceof ObjectInFolderList) {
            externalIds(((ObjectInFolderList) answer).getObjects());
        } else if (answer instanceof ObjectInFolderData) {
            externalIds(((ObjectInFolderData) answer).getObject());
        } else if (answer instanceof ObjectInFolderContainer) {
            externalIds(((ObjectInFolderContainer) answer).getObject());
            externalIds(((ObjectInFolderContainer) answer).getChildren());
        } else if (answer instanceof ObjectParentData) {
            externalIds(((ObjectParentData) answer).getObject());
        } else if (answer instanceof List) {
            ((List<?>) answer).forEach(this::externalIds);
        }
        return answer;
    }

    private void translateIds(Properties properties, boolean external) {
        for (PropertyData<?> property : properties == null || properties.getPropertyList() == null ? List.<PropertyData<?>> of() : properties.getPropertyList()) {
            if (property instanceof PropertyIdImpl && property.getValues() != null) {
                List<String> ids = new ArrayList<>();
                for (String id : ((PropertyIdImpl) property).getValues()) {
                    ids.add(id == null ? null : external ? externalId(id) : internalId(id));
                }
                ((PropertyIdImpl) property).setValues(ids);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8080"));
        String brokerUrl = System.getProperty("standin.broker", "tcp://localhost:61616");
        String topic = System.getProperty("standin.topic", "ezuno");
        RepositoryServer server = new RepositoryServer(port, brokerUrl, topic);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        server.server.join();
    }

    public void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("standin");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.addConnector(brokerUrl);
        broker.setDestinations(new ActiveMQDestination[] { new ActiveMQTopic(topic) });
        broker.start();
        // The hosted module publishes to this broker and topic (its settings yield to system properties).
        System.setProperty("ezuno.jms.broker.url", brokerUrl);
        System.setProperty("ezuno.jms.topic", topic);

        Accounts accounts = new Accounts();
        accounts.addPerson("admin", "admin", "Administrator", "");
        accounts.addPerson("alice", "alice", "Alice", "Adams");
        accounts.addPerson("bob", "bob", "Bob", "Brown");
        accounts.addGroup(Accounts.ADMIN_GROUP, "ALFRESCO_ADMINISTRATORS", "admin");
        accounts.addGroup("GROUP_EVERYONE", "EVERYONE", "admin", "alice", "bob");
        accounts.addGroup("GROUP_sales", "Sales", "alice", "GROUP_support");
        accounts.addGroup("GROUP_support", "Support", "bob");
        accounts.addGroup("GROUP_site_demo", "site_demo", "GROUP_site_demo_SiteManager", "GROUP_site_demo_SiteCollaborator",
                "GROUP_site_demo_SiteContributor", "GROUP_site_demo_SiteConsumer");
        accounts.addGroup("GROUP_site_demo_SiteManager", "site_demo_SiteManager", "admin");
        accounts.addGroup("GROUP_site_demo_SiteCollaborator", "site_demo_SiteCollaborator", "alice");
        accounts.addGroup("GROUP_site_demo_SiteContributor", "site_demo_SiteContributor");
        accounts.addGroup("GROUP_site_demo_SiteConsumer", "site_demo_SiteConsumer", "bob", "GROUP_sales");
        accounts.addGroup("GROUP_site_projects", "site_projects", "GROUP_site_projects_SiteManager", "GROUP_site_projects_SiteCollaborator",
                "GROUP_site_projects_SiteContributor", "GROUP_site_projects_SiteConsumer");
        accounts.addGroup("GROUP_site_projects_SiteManager", "site_projects_SiteManager", "alice");
        accounts.addGroup("GROUP_site_projects_SiteCollaborator", "site_projects_SiteCollaborator");
        accounts.addGroup("GROUP_site_projects_SiteContributor", "site_projects_SiteContributor");
        accounts.addGroup("GROUP_site_projects_SiteConsumer", "site_projects_SiteConsumer");

        File tempDir = Files.createTempDirectory("standin-cmis").toFile();
        Map<String, String> parameters = new HashMap<>();
        parameters.put(ConfigConstants.REPOSITORY_ID, REPOSITORY_ID);
        parameters.put(ConfigConstants.TYPE_XML, "standin-types.xml");
        parameters.put(ConfigConstants.TEMP_DIR, tempDir.getAbsolutePath());
        parameters.put(ConfigConstants.MEMORY_THRESHOLD, "4194304");
        // The InMemory query walker rejects the qualifier of CONTAINS(alias, 'text'), which CMIS 1.1 allows and the
        // client sends; InMemory queries have one table, so the qualifier is dropped.
        factory = new InMemoryServiceFactoryImpl() {
            @Override
            public CmisService getService(CallContext callContext) {
                return versionIds(new AbstractCmisServiceWrapper(super.getService(callContext)) {
                    @Override
                    public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions, Boolean includeAllowableActions,
                            IncludeRelationships includeRelationships, String renditionFilter, BigInteger maxItems, BigInteger skipCount,
                            ExtensionsData extension) {
                        String query = aspectQuery(repositoryId, propertyTerms(statement.replaceAll("(?i)\\bCONTAINS\\s*\\(\\s*[\\w:]+\\s*,\\s*'", "CONTAINS('")));
                        Matcher contains = Pattern.compile("(?i)\\bCONTAINS\\('((?:[^'\\\\]|\\\\.)*)'\\s*\\)").matcher(query);
                        // The repository's full text ignores case and knows TAG:"name" and PATH; InMemory matches content
                        // as written, so the condition is taken out of the query and the objects found are checked here.
                        String text = contains.find() ? contains.group(1).replaceAll("\\\\(.)", "$1") : null;
                        if (text != null) {
                            query = query.substring(0, contains.start()) + "cmis:objectId IS NOT NULL" + query.substring(contains.end());
                        }
                        // The objects found are looked up by their ids: a column list without the id selects it too, and
                        // the answer leaves it out.
                        Matcher columns = Pattern.compile("(?is)\\s*SELECT\\s+(.*?)\\s+FROM\\s").matcher(query);
                        boolean idAdded = columns.lookingAt() && !columns.group(1).contains("*") && !columns.group(1).contains(PropertyIds.OBJECT_ID);
                        if (idAdded) {
                            query = query.substring(0, columns.start(1)) + PropertyIds.OBJECT_ID + ", " + query.substring(columns.start(1));
                        }
                        // InMemory's JOIN doesn't filter: the objects found must hold every aspect joined.
                        List<String> aspects = new ArrayList<>();
                        Matcher join = Pattern.compile("(?i)\\bJOIN\\s+([\\w:]+)").matcher(query);
                        while (join.find()) {
                            if (factory.getStoreManger().getTypeManager(repositoryId).getTypeById("P:" + join.group(1)) != null) {
                                aspects.add("P:" + join.group(1));
                            }
                        }
                        // The repository searches the latest versions only, InMemory all of them unless told not to.
                        ObjectList all = super.query(repositoryId, query, Boolean.TRUE.equals(searchAllVersions), includeAllowableActions,
                                includeRelationships, renditionFilter, null, null, extension);
                        ObjectStore store = factory.getStoreManger().getObjectStore(repositoryId);
                        List<ObjectData> found = new ArrayList<>();
                        for (ObjectData object : all.getObjects()) {
                            StoredObject stored = store.getObjectById(object.getId());
                            if (stored.getSecondaryTypeIds().containsAll(aspects) && (text == null || fullText(store, stored, text))) {
                                if (idAdded) {
                                    ((PropertiesImpl) object.getProperties()).removeProperty(PropertyIds.OBJECT_ID);
                                }
                                found.add(object);
                            }
                        }
                        int skip = skipCount == null ? 0 : Math.min(skipCount.intValue(), found.size());
                        int end = maxItems == null ? found.size() : (int) Math.min(found.size(), skip + maxItems.longValue());
                        ObjectListImpl result = new ObjectListImpl();
                        result.setObjects(new ArrayList<>(found.subList(skip, end)));
                        result.setNumItems(BigInteger.valueOf(found.size()));
                        result.setHasMoreItems(end < found.size());
                        return result;
                    }

                    // The repository answers a node's id with its current version; InMemory answers the id of a
                    // version series (which copies return) with an object that has neither content nor version. The
                    // repository takes a node ref (workspace://SpacesStore/<id>) as an object id too.
                    @Override
                    public ObjectData getObject(String repositoryId, String nodeRefOrId, String filter, Boolean includeAllowableActions,
                            IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
                            Boolean includeAcl, ExtensionsData extension) {
                        String objectId = nodeRefOrId.startsWith(RepositoryData.STORE) ? nodeRefOrId.substring(RepositoryData.STORE.length()) : nodeRefOrId;
                        if (factory.getStoreManger().getObjectStore(repositoryId).getObjectById(objectId) instanceof VersionedDocument) {
                            return super.getObjectOfLatestVersion(repositoryId, objectId, objectId, false, filter, includeAllowableActions,
                                    includeRelationships, renditionFilter, includePolicyIds, includeAcl, extension);
                        }
                        return super.getObject(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
                                renditionFilter, includePolicyIds, includeAcl, extension);
                    }

                    // The repository files a working copy in its original's folder, beside the original; InMemory lists
                    // the original only.
                    @Override
                    public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter, String orderBy,
                            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
                            Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
                        ObjectInFolderList children = super.getChildren(repositoryId, folderId, filter, orderBy, includeAllowableActions,
                                includeRelationships, renditionFilter, includePathSegment, maxItems, skipCount, extension);
                        List<ObjectInFolderData> objects = new ArrayList<>(children.getObjects());
                        for (ObjectInFolderData child : children.getObjects()) {
                            PropertyData<?> workingCopyId = child.getObject().getProperties().getProperties().get(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
                            if (workingCopyId != null && workingCopyId.getFirstValue() != null) {
                                ObjectInFolderDataImpl workingCopy = new ObjectInFolderDataImpl(super.getObject(repositoryId, (String) workingCopyId.getFirstValue(),
                                        filter, includeAllowableActions, includeRelationships, renditionFilter, false, false, extension));
                                workingCopy.setPathSegment(child.getPathSegment());
                                objects.add(workingCopy);
                            }
                        }
                        ObjectInFolderListImpl result = new ObjectInFolderListImpl();
                        result.setObjects(objects);
                        result.setHasMoreItems(children.hasMoreItems());
                        result.setNumItems(children.getNumItems() == null ? null
                                : children.getNumItems().add(BigInteger.valueOf(objects.size() - children.getObjects().size())));
                        return result;
                    }

                    // The repository keeps a document's aspects on its working copy and its new versions; InMemory
                    // copies the properties only.
                    @Override
                    public void checkOut(String repositoryId, Holder<String> objectId, ExtensionsData extension, Holder<Boolean> contentCopied) {
                        List<String> aspects = aspects(repositoryId, objectId.getValue());
                        super.checkOut(repositoryId, objectId, extension, contentCopied);
                        keepAspects(repositoryId, objectId.getValue(), aspects);
                    }

                    @Override
                    public void checkIn(String repositoryId, Holder<String> objectId, Boolean major, Properties properties, ContentStream contentStream,
                            String checkinComment, List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
                        List<String> aspects = new ArrayList<>(aspects(repositoryId, objectId.getValue()));
                        // The hosted module's CheckedOutGuard takes the quick check-out aspect off the working copy first.
                        if (aspects.remove("P:faw:quickCheckedOut")) {
                            PropertiesImpl remaining = new PropertiesImpl();
                            remaining.addProperty(new PropertyIdImpl(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, aspects));
                            super.updateProperties(repositoryId, new Holder<>(objectId.getValue()), null, remaining, null);
                        }
                        super.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment, policies, addAces, removeAces, extension);
                        if (properties == null || properties.getProperties() == null
                                || !properties.getProperties().containsKey(PropertyIds.SECONDARY_OBJECT_TYPE_IDS)) {
                            keepAspects(repositoryId, objectId.getValue(), aspects);
                        }
                    }

                    private List<String> aspects(String repositoryId, String objectId) {
                        StoredObject object = objectId == null ? null : factory.getStoreManger().getObjectStore(repositoryId).getObjectById(objectId);
                        return object == null ? List.of() : object.getSecondaryTypeIds();
                    }

                    private void keepAspects(String repositoryId, String objectId, List<String> aspects) {
                        if (!aspects.isEmpty()) {
                            PropertiesImpl properties = new PropertiesImpl();
                            properties.addProperty(new PropertyIdImpl(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, new ArrayList<>(aspects)));
                            super.updateProperties(repositoryId, new Holder<>(objectId), null, properties, null);
                        }
                    }

                    // The repository versions a checked-in document whose content is set; InMemory takes content only on
                    // a working copy, so the new version is made by a check-out and a (minor) check-in.
                    @Override
                    public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag, Holder<String> changeToken,
                            ContentStream contentStream, ExtensionsData extension) {
                        try {
                            super.setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream, extension);
                        } catch (CmisUpdateConflictException e) {
                            Holder<String> workingCopy = new Holder<>(objectId.getValue());
                            checkOut(repositoryId, workingCopy, extension, null);
                            checkIn(repositoryId, workingCopy, false, null, contentStream, null, null, null, null, extension);
                            objectId.setValue(workingCopy.getValue());
                        }
                    }
                });
            }
        };
        factory.init(parameters);
        // Documents are versionable as in the real repository (check-out, check-in, versions).
        TypeDefinition document = factory.getStoreManger().getTypeManager(REPOSITORY_ID).getTypeById(BaseTypeId.CMIS_DOCUMENT.value()).getTypeDefinition();
        ((MutableDocumentTypeDefinition) document).setIsVersionable(true);
        // InMemory's query reads a joined aspect's property (the map's WHERE geo.cm:latitude < ...) from the objects'
        // own properties, which its root folder is made without.
        factory.getStoreManger().getObjectStore(REPOSITORY_ID).getRootFolder().setProperties(new HashMap<>());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT);
        context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, factory);
        context.addFilter(new FilterHolder(new TicketFilter(accounts)), "/*", EnumSet.of(DispatcherType.REQUEST));

        ServletHolder browser = new ServletHolder("cmisbrowser", new CmisBrowserBindingServlet());
        ServletHolder atom10 = new ServletHolder("cmisatom10", new CmisAtomPubServlet());
        atom10.setInitParameter("cmisVersion", "1.0");
        ServletHolder atom11 = new ServletHolder("cmisatom11", new CmisAtomPubServlet());
        atom11.setInitParameter("cmisVersion", "1.1");
        for (ServletHolder holder : new ServletHolder[] { browser, atom10, atom11 }) {
            holder.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
        }
        context.addServlet(browser, BROWSER_PATH + "/*");
        context.addServlet(atom10, ATOM_10_PATH + "/*");
        context.addServlet(atom10, "/cmisatom/*");
        context.addServlet(atom11, ATOM_11_PATH + "/*");
        // The client's setting discoverer appends "/alfresco/api/..." to the repository URL.
        context.addServlet(browser, CONTEXT + BROWSER_PATH + "/*");
        context.addServlet(atom10, CONTEXT + ATOM_10_PATH + "/*");
        context.addServlet(atom10, CONTEXT + "/cmisatom/*");

        RepositoryData repository = new RepositoryData();
        RestServlet rest = new RestServlet(accounts, repository);
        context.addServlet(new ServletHolder("rest", rest), "/service/*");
        context.addServlet(new ServletHolder("restpublic", rest), "/api/-default-/public/alfresco/*");
        context.addServlet(new ServletHolder("restworkflow", rest), "/api/-default-/public/workflow/*");
        // The server module's own webscripts, hosted from 002_ezuno as the repository host loads it; this longer
        // mapping wins over "/service/*". The filter has checked the user, who reaches the module by a ticket.
        ServletHolder webscripts = new ServletHolder("webscripts", new WebScriptServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                Map<String, String[]> parameters = new HashMap<>(req.getParameterMap());
                // The request's own ticket passes; a user who came with basic authentication gets one of theirs.
                parameters.putIfAbsent("alf_ticket", new String[] { Authorities.ticketOf(req.getRemoteUser()) });
                super.service(new HttpServletRequestWrapper(req) {
                    @Override
                    public String getPathInfo() {
                        return "/faw/ezuno" + (req.getPathInfo() == null ? "" : req.getPathInfo());
                    }

                    @Override
                    public String getHeader(String name) {
                        return "Authorization".equalsIgnoreCase(name) ? null : req.getHeader(name);
                    }

                    @Override
                    public Map<String, String[]> getParameterMap() {
                        return parameters;
                    }
                }, resp);
            }
        });
        webscripts.setInitOrder(1);
        context.addServlet(webscripts, "/service/faw/ezuno/*");

        server.setHandler(context);
        server.start();

        String base = "http://localhost:" + port + CONTEXT;
        repository.connect(base + BROWSER_PATH, REPOSITORY_ID, "admin", "admin");
        repository.seed();
        // The hosted module's person nodes name the CMIS home folders (/User Homes/<user>), as the repository's do.
        ApplicationContext host = ((WebScriptServlet) webscripts.getServlet()).getApplicationContext();
        PersonService personService = host.getBean("PersonService", PersonService.class);
        NodeService nodeService = host.getBean("NodeService", NodeService.class);
        for (Accounts.Person person : accounts.getPeople()) {
            NodeRef home = new NodeRef(RepositoryData.toNodeRef(repository.getByPath("/User Homes/" + person.userName)));
            AuthenticationUtil.runAsSystem(() -> {
                nodeService.setProperty(personService.getPerson(person.userName, true), ContentModel.PROP_HOMEFOLDER, home);
                return null;
            });
        }
        CmisObject report = repository.getByPath("/Sites/demo/documentLibrary/Inbox/Report.pdf");
        CmisObject welcome = repository.getByPath("/Sites/demo/documentLibrary/Welcome.txt");
        rest.addTask("alice", "Review the quarterly report", 2, 3, false, RepositoryData.toNodeRef(report));
        rest.addTask("admin", "Check the welcome text", 1, -1, false, RepositoryData.toNodeRef(welcome));
        rest.addTask("GROUP_site_demo_SiteCollaborator", "Tidy the demo site", 3, 7, true, RepositoryData.toNodeRef(welcome));

        logger.info("Repository stand-in ready: repository URL {}, CMIS browser {}, AtomPub 1.0 {}, JMS {} topic {}",
                base, base + BROWSER_PATH, base + ATOM_10_PATH, brokerUrl, topic);
    }

    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
            if (factory != null) {
                factory.destroy();
            }
            if (broker != null) {
                broker.stop();
            }
        } catch (Exception e) {
            logger.warn("Error stopping the stand-in", e);
        }
    }
}
