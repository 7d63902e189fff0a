/*
 * Gives the client its repository access over CMIS. connect builds an OpenCMIS session from the
 * settings, and every other operation goes through getCurrentSession, which throws while no
 * session is held. Loaded objects become element references through the reference factory and pass
 * the decorate hook before they are returned. Uploads, check-ins and quick check-ins rely on CMIS
 * check-out and check-in, and their results come back as ReferenceNode trees telling listeners
 * which references were added, removed or modified. Two optional watching file stores keep local
 * copies for quick check-out and quick edit under a key that a document shares with its working
 * copy, searches become CMIS query strings with values bound as statement parameters, and
 * connection changes and activities go out through the Spring event publisher.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.actions.ProgressInputStream;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ActivityEvent;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent.ElementReferenceEventType;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent.Modification;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.exceptions.ServiceException;
import at.faw.alfresco.ezuno.application.support.ApplicationSettings;
import at.faw.alfresco.ezuno.application.ui.binding.Value;
import at.faw.alfresco.ezuno.cmis.extensions.ObjectFactory;
import at.faw.alfresco.ezuno.common.store.WatchingFileStore;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.ISO9075;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.TempFileContainer;
import at.faw.alfresco.ezuno.connection.ConnectionState;
import at.faw.alfresco.ezuno.model.ContentModel;
import at.faw.alfresco.ezuno.model.forms.FormFieldValueQuery;
import at.faw.alfresco.ezuno.model.paging.CompoundPageIterator;
import at.faw.alfresco.ezuno.model.paging.ItemPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.paging.ValueAdapterImpl;
import at.faw.alfresco.ezuno.model.remote.ActivityTypes.ActivityType;
import at.faw.alfresco.ezuno.model.remote.Category;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.MimeTypes;
import at.faw.alfresco.ezuno.model.remote.RenditionReference;
import at.faw.alfresco.ezuno.model.remote.RepositoryFeatures;
import at.faw.alfresco.ezuno.model.remote.RepositoryReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.model.remote.query.QueryParameters;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchDepth;
import at.faw.alfresco.ezuno.model.remote.search.SearchJoin;
import at.faw.alfresco.ezuno.model.remote.search.SearchOperator;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.model.remote.search.SearchQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueryBuilder;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.security.TicketAuthenticationProvider;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.alfresco.ezuno.sync.SyncState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.alfresco.cmis.client.AlfrescoAspects;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.QueryStatement;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * Service to access the repository over CMIS: holds the OpenCMIS session and the connection
 * state, and keeps the local bookkeeping of quick check-outs and quick edits (file stores keyed by
 * the id part of the document's version series).
 */
public abstract class RepositoryServiceImpl implements RepositoryService, ApplicationListener<ApplicationEvent>,
        ApplicationEventPublisherAware, EventSource {
    /**
     * Used for connect failures, unavailable types and failed cancels of check-outs.
     */
    private static final Logger logger = LoggerFactory.getLogger(RepositoryServiceImpl.class);

    /**
     * Set as the max items per page of every default operation context, so paged listings and
     * queries fetch at most this many objects per round trip.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;

    // >> injected
    private Settings settings;
    /**
     * Passed to the session factory for both repository discovery and session creation; reset on
     * disconnect so the next connect starts without the old ticket.
     */
    private TicketAuthenticationProvider authenticationProvider;
    /**
     * Defaults to the plain factory so the service works without injection; the setter can replace
     * it.
     */
    private ReferenceFactory referenceFactory = new ReferenceFactoryImpl();
    /**
     * Optional: quickCheckOut throws when it is unset, while check-in, cancel and the info calls
     * treat a null store as empty.
     */
    private WatchingFileStore quickCheckOutFileStore;
    /**
     * Optional as well: quickEdit throws when it is unset, isQuickEditing answers UNDEFINED.
     */
    private WatchingFileStore quickEditFileStore;
    /**
     * Created on first use by getTempFileContainer when nothing is injected.
     */
    private FileContainer tempFileContainer;
    /**
     * Null turns off both the ConnectionEvent and the ActivityEvent publishing.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    private MessageSourceAccessor messageSourceAccessor;
    private MimeTypeService mimeTypeService;

    // >> state
    private volatile Session session;
    /**
     * Set together with the session on a successful connect and cleared together with it, so it is
     * null whenever no session is held.
     */
    private volatile RepositoryReference repository;
    /**
     * Starts offline; only connect can make it online, and isOnline also demands a session.
     */
    private volatile ConnectionState connectionState = ConnectionState.OFFLINE;

    /**
     * getSettingValue still tolerates null settings by answering null for every key.
     */
    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Required
    public void setAuthenticationProvider(TicketAuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    protected TicketAuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider;
    }

    public void setReferenceFactory(ReferenceFactory referenceFactory) {
        this.referenceFactory = referenceFactory;
    }

    protected ReferenceFactory getReferenceFactory() {
        return referenceFactory;
    }

    public void setQuickCheckOutFileStore(WatchingFileStore quickCheckOutFileStore) {
        this.quickCheckOutFileStore = quickCheckOutFileStore;
    }

    public void setQuickEditFileStore(WatchingFileStore quickEditFileStore) {
        this.quickEditFileStore = quickEditFileStore;
    }

    public void setTempFileContainer(FileContainer tempFileContainer) {
        this.tempFileContainer = tempFileContainer;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }

    protected MessageSourceAccessor getMessageSourceAccessor() {
        return messageSourceAccessor;
    }

    public void setMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    protected MimeTypeService getMimeTypeService() {
        return mimeTypeService;
    }

    // +++ settings and urls

    /**
     * The value of a setting, or null when there is no such setting.
     */
    protected String getSettingValue(String key) {
        // Checking hasSetting first keeps unknown keys away from getSetting; without a settings
        // bean every key reads as null, which callers treat as unset.
        if (settings == null || !settings.hasSetting(key)) {
            return null;
        }
        Setting setting = settings.getSetting(key);
        return setting == null ? null : setting.getValue();
    }

    /**
     * Whether the operations publish an ActivityEvent (setting.application.system.activities).
     */
    protected boolean isActivityPublished() {
        // Boolean.parseBoolean ignores case and gives false for null, so a missing setting turns
        // publishing off and "TRUE" turns it on.
        return applicationEventPublisher != null
                && Boolean.parseBoolean(getSettingValue(ApplicationSettings.APPLICATION_SYSTEM_ACTIVITIES));
    }

    /**
     * Publishes the operation on the element for the activity feed and the audit; the path is
     * given for an element that is gone, null otherwise.
     */
    protected void publishActivity(ActivityType type, ElementReference reference, ObjectPath path) {
        // The flag is read on every call, so the current setting decides each time an activity
        // would be published.
        if (isActivityPublished()) {
            ActivityEvent event = new ActivityEvent(this, type);
            event.setReference(reference);
            event.setPathToReference(path);
            applicationEventPublisher.publishEvent(event);
        }
    }

    /**
     * Joins the repository URL and the relative URL with exactly one slash.
     */
    protected String getRepositoryUrl(String relUrl) {
        // Example: base "repo/" with "/api" loses its trailing slash and gives "repo/api"; base
        // "repo" with "api" gains one and gives the same. A null relative URL yields the base with
        // a trailing slash, and a missing setting yields "/api" for both forms.
        String baseUrl = StringUtils.defaultString(getSettingValue("setting.repository.url"));
        if (StringUtils.startsWith(relUrl, "/")) {
            baseUrl = StringUtils.removeEnd(baseUrl, "/");
        } else {
            baseUrl = StringUtils.appendIfMissing(baseUrl, "/");
        }
        return baseUrl + StringUtils.defaultString(relUrl);
    }

    // +++ connection

    @Override
    public synchronized ConnectionState connect() {
        // The previous session and ticket are dropped first, so a failed reconnect never leaves
        // the old session usable; the method is synchronized with disconnect so two connects can't
        // interleave.
        disconnect();
        ConnectionState state;
        try {
            // The session field is assigned only after creation succeeded, and the repository
            // reference is built from that same session; RepositoryFeatures gets this service as
            // its argument.
            Session newSession = createSession();
            this.session = newSession;
            this.repository = new RepositoryReference(newSession.getRepositoryInfo(), new RepositoryFeatures(this));
            // The user comes from the settings, not from the server answer; see getUser.
            state = ConnectionState.online(getUser(newSession));
        } catch (CmisUnauthorizedException | CmisPermissionDeniedException e) {
            // The server answered but refused the login.
            logger.warn("Login to repository refused: {}", e.getMessage());
            // A refused login reports offline(true), an unreachable server and any other error
            // offline(false); the specific CMIS exceptions are subclasses of RuntimeException and
            // must be caught before it.
            clearSession();
            state = ConnectionState.offline(true);
        } catch (CmisConnectionException e) {
            logger.warn("Repository not reachable: {}", e.getMessage());
            clearSession();
            state = ConnectionState.offline(false);
        } catch (RuntimeException e) {
            // This also covers createSession's not-found exception when the server offers no
            // repository.
            logger.error("Error connecting to repository", e);
            clearSession();
            state = ConnectionState.offline(false);
        }
        // Only this final state is published; the offline state set by disconnect at the start is
        // not announced.
        setConnectionState(state);
        return state;
    }

    /**
     * Drops the session and the ticket; the state becomes offline.
     */
    protected synchronized void disconnect() {
        // Unlike setConnectionState no ConnectionEvent is published here, so listeners learn of
        // the change only through a later connect or setConnectionState.
        clearSession();
        if (authenticationProvider != null) {
            authenticationProvider.reset();
        }
        connectionState = ConnectionState.OFFLINE;
    }

    private void clearSession() {
        // Session and repository are always cleared together so isOnline and getRepository agree.
        this.session = null;
        this.repository = null;
    }

    protected void setConnectionState(ConnectionState state) {
        this.connectionState = state;
        // The state is stored before the event goes out, so listeners that call getConnectionState
        // see the new value.
        if (applicationEventPublisher != null) {
            applicationEventPublisher.publishEvent(new ConnectionEvent(this, state));
        }
    }

    /**
     * Session parameters from the settings: the CMIS URL and binding, the repository id (the first
     * repository when empty) and this package's object factory.
     */
    protected Map<String, String> createSessionParameters() {
        // A new map per call, since createSession may add the repository id to it.
        Map<String, String> parameters = new HashMap<>();
        String url = getSettingValue("setting.repository.cmis.url");
        // BROWSER gets the browser URL and succinct JSON; every other binding type puts the same
        // URL under the AtomPub key.
        BindingType binding = getBindingType();
        parameters.put(SessionParameter.BINDING_TYPE, binding.value());
        if (binding == BindingType.BROWSER) {
            parameters.put(SessionParameter.BROWSER_URL, url);
            parameters.put(SessionParameter.BROWSER_SUCCINCT, "true");
        } else {
            parameters.put(SessionParameter.ATOMPUB_URL, url);
        }
        // A blank id counts as none and leaves the choice to createSession.
        String repositoryId = StringUtils.trimToNull(getSettingValue("setting.repository.cmis.repository.id"));
        if (repositoryId != null) {
            parameters.put(SessionParameter.REPOSITORY_ID, repositoryId);
        }
        // OpenCMIS instantiates the named class as the session's object factory.
        parameters.put(SessionParameter.OBJECT_FACTORY_CLASS, ObjectFactory.class.getName());
        // Basic authentication and cookies are switched on as session parameters, next to the
        // authentication provider handed to the factory.
        parameters.put(SessionParameter.AUTH_HTTP_BASIC, "true");
        parameters.put(SessionParameter.COOKIES, "true");
        return parameters;
    }

    protected BindingType getBindingType() {
        // Matched by enum name or by binding value, ignoring case: "browser" and "BROWSER" both
        // select BROWSER. Blank or unknown values fall back to ATOMPUB.
        String value = StringUtils.trimToNull(getSettingValue("setting.repository.cmis.binding.type"));
        if (value != null) {
            for (BindingType type : BindingType.values()) {
                if (type.name().equalsIgnoreCase(value) || type.value().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return BindingType.ATOMPUB;
    }

    protected Session createSession() {
        Map<String, String> parameters = createSessionParameters();
        SessionFactoryImpl factory = SessionFactoryImpl.newInstance();
        // Without a configured id the repositories are listed with the same parameters and the
        // first is used; an empty list raises CmisObjectNotFoundException, which connect reports
        // as offline(false).
        if (!parameters.containsKey(SessionParameter.REPOSITORY_ID)) {
            List<org.apache.chemistry.opencmis.client.api.Repository> repositories =
                    factory.getRepositories(parameters, null, authenticationProvider, null, null);
            if (repositories.isEmpty()) {
                throw new CmisObjectNotFoundException("No repository found");
            }
            parameters.put(SessionParameter.REPOSITORY_ID, repositories.get(0).getId());
        }
        Session created = factory.createSession(parameters, null, authenticationProvider, null, null);
        // The default context makes calls without an explicit context use the same filter, paging
        // and disabled cache.
        created.setDefaultContext(getDefaultOperationContext(created));
        return created;
    }

    /**
     * The user of a new session: the user name of the settings.
     */
    protected User getUser(Session session) {
        // The session argument is not consulted; the name is read from the settings on each call.
        return new User(getSettingValue("setting.authentication.user"));
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isOnline() {
        // Both are needed, so a state flagged online while the session is cleared counts as
        // offline.
        return connectionState.isOnline() && session != null;
    }

    @Override
    public boolean isOffline() {
        return !isOnline();
    }

    @Override
    public boolean isReadOnly() {
        // Read-only exactly when offline.
        return isOffline();
    }

    /**
     * The session; throws ServiceException while offline.
     */
    protected Session getCurrentSession() {
        // Read once into a local so a concurrent disconnect between the check and the return can't
        // make this method return null.
        Session current = session;
        if (current == null) {
            throw new ServiceException("Repository is not connected");
        }
        return current;
    }

    protected OperationContext getDefaultOperationContext(Session session) {
        // A new context per call, so callers such as getRenditions may change theirs without
        // affecting others. The cache is off so every read goes to the server, and renditions are
        // excluded unless a caller asks for them.
        OperationContext context = session.createOperationContext();
        context.setFilterString("*");
        context.setIncludeAllowableActions(true);
        context.setIncludeAcls(false);
        context.setIncludePolicies(false);
        context.setIncludePathSegments(false);
        context.setIncludeRelationships(IncludeRelationships.NONE);
        context.setRenditionFilterString("cmis:none");
        context.setCacheEnabled(false);
        context.setMaxItemsPerPage(DEFAULT_PAGE_SIZE);
        return context;
    }

    @Override
    public RepositoryReference getRepository() {
        // Null while offline.
        return repository;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Only when the context closes, so the listeners of the application's SHUTDOWN (e.g.
        // AvailabilityPublisher) still find the client online.
        if (event instanceof ContextClosedEvent) {
            disconnect();
        }
    }

    // +++ references

    /**
     * Hook for subclasses to add client-side state to a reference before it is handed out.
     */
    protected void decorate(ElementReference reference) {
        // nothing to add here
    }

    /**
     * Null passes through unchanged, so lookups that found nothing stay null.
     */
    protected <T extends ElementReference> T decorated(T reference) {
        if (reference != null) {
            decorate(reference);
        }
        return reference;
    }

    protected ElementReference toReference(CmisObject object) {
        // The factory picks the reference class from the object.
        return decorated(referenceFactory.createReference(object));
    }

    protected <T extends ElementReference> T toReference(Class<T> type, CmisObject object) {
        // Used where the caller already knows the kind of object, such as folders from
        // getRootFolder or parents.
        return decorated(referenceFactory.createReference(type, object));
    }

    /**
     * Loads the object of a reference by its identity; a folder without identity by its path.
     */
    protected CmisObject findObject(ElementReference reference, OperationContext context) {
        // A folder reference without identity, such as one built from a path, is resolved by its
        // path; every other reference by its identity.
        Session current = getCurrentSession();
        if ((reference.getIdentity() == null || !reference.getIdentity().hasIdentity())
                && reference instanceof FolderReference) {
            return current.getObjectByPath(((FolderReference) reference).getPath().toPathString(), context);
        }
        return current.getObject(reference.getIdentity().getIdentity(), context);
    }

    protected CmisObject findObject(ElementReference reference) {
        return findObject(reference, getDefaultOperationContext(getCurrentSession()));
    }

    protected Document findDocument(ElementReference reference) {
        // Folders and other non-documents raise ServiceException; a missing object surfaces as the
        // CMIS not-found exception from findObject.
        CmisObject object = findObject(reference);
        if (!(object instanceof Document)) {
            throw new ServiceException("Not a document: " + reference);
        }
        return (Document) object;
    }

    protected Folder findFolder(ElementReference reference) {
        // Documents and other non-folders raise ServiceException, so callers may assume a folder
        // from here on.
        CmisObject object = findObject(reference);
        if (!(object instanceof Folder)) {
            throw new ServiceException("Not a folder: " + reference);
        }
        return (Folder) object;
    }

    @Override
    public FolderReference getRoot() {
        Session current = getCurrentSession();
        // The root is loaded with the default context like every other object, then typed as
        // folder reference.
        return toReference(FolderReference.class, current.getRootFolder(getDefaultOperationContext(current)));
    }

    @Override
    public FolderReference getParent(ElementReference element) {
        // For a multi-filed document the first parent the server reports wins; an unfiled element
        // or the root gives null.
        List<FolderReference> parents = getParents(element);
        return parents.isEmpty() ? null : parents.get(0);
    }

    @Override
    public List<FolderReference> getParents(ElementReference element) {
        List<FolderReference> parents = new ArrayList<>();
        // A null element gives an empty list without needing a session.
        if (element == null) {
            return parents;
        }
        Session current = getCurrentSession();
        CmisObject object = findObject(element, getDefaultOperationContext(current));
        // A folder has at most one parent and the root none; documents and other fileable objects
        // may be filed in several folders; any other object yields an empty list.
        if (object instanceof Folder) {
            Folder parent = ((Folder) object).getFolderParent();
            if (parent != null) {
                parents.add(toReference(FolderReference.class, parent));
            }
        } else if (object instanceof FileableCmisObject) {
            for (Folder parent : ((FileableCmisObject) object).getParents(getDefaultOperationContext(current))) {
                parents.add(toReference(FolderReference.class, parent));
            }
        }
        return parents;
    }

    @Override
    public PageIterator<ElementReference> getChildren(ElementReference folder) {
        Session current = getCurrentSession();
        CmisObject object = findObject(folder, getDefaultOperationContext(current));
        // Asking for the children of a document yields an empty iterator instead of an error.
        if (!(object instanceof Folder)) {
            return new PageIteratorImpl<>();
        }
        ItemIterable<CmisObject> children = ((Folder) object).getChildren(getDefaultOperationContext(current));
        // Pages are fetched by the iterator as it advances, with the context's page size.
        return new ItemPageIterator<CmisObject, ElementReference>(children, this::toReference);
    }

    @Override
    public PageIterator<FolderReference> getChildFolders(FolderReference folder) {
        Session current = getCurrentSession();
        // An IN_FOLDER query on the folder type lists only subfolders, unlike getChildren which
        // lists every child.
        QueryStatement where = current.createQueryStatement("IN_FOLDER(?)");
        where.setId(1, findObject(folder));
        ItemIterable<CmisObject> children = current.queryObjects(BaseTypeIds.FOLDER, where.toQueryString(), false,
                getDefaultOperationContext(current));
        return new ItemPageIterator<CmisObject, FolderReference>(children, o -> toReference(FolderReference.class, o));
    }

    @Override
    public ObjectPath getPath(ElementReference element) {
        // The first of the element's paths, or null when it has none.
        List<ObjectPath> paths = getPaths(element);
        return paths.isEmpty() ? null : paths.get(0);
    }

    @Override
    public List<ObjectPath> getPaths(ElementReference element) {
        List<ObjectPath> paths = new ArrayList<>();
        if (element == null) {
            return paths;
        }
        CmisObject object = findObject(element);
        if (object instanceof FileableCmisObject) {
            for (String path : ((FileableCmisObject) object).getPaths()) {
                // Paths that trimToNull rejects are skipped, so the list may be shorter than the
                // server's.
                ObjectPath objectPath = ObjectPath.trimToNull(path);
                if (objectPath != null) {
                    paths.add(objectPath);
                }
            }
        }
        return paths;
    }

    @Override
    public ElementReference getElementAtPath(ObjectPath path) {
        Session current = getCurrentSession();
        // A path that is not found raises CmisObjectNotFoundException; exists(ObjectPath) turns
        // that into null.
        return toReference(current.getObjectByPath(ObjectPath.trimToRoot(path), getDefaultOperationContext(current)));
    }

    @Override
    public ElementReference exists(ObjectPath path) {
        try {
            return getElementAtPath(path);
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    @Override
    public ElementReference exists(Identity identifier) {
        // Working copies and older versions are not kept: they resolve as the three-argument
        // getElementById describes.
        return exists(identifier, false, false);
    }

    @Override
    public ElementReference exists(Identity identifier, boolean deleted, boolean versioned) {
        try {
            // Permission denied counts as absent too, so an element the user may not read reports
            // as missing.
            return getElementById(identifier, deleted, versioned);
        } catch (CmisObjectNotFoundException | CmisPermissionDeniedException e) {
            return null;
        }
    }

    @Override
    public boolean exists(ElementReference element) {
        // A null element is false; otherwise its identity is looked up without keeping working
        // copies or versions.
        return element != null && exists(element.getIdentity()) != null;
    }

    /**
     * Loads an element by its identity as the three-argument form does, but answers null for an
     * element that isn't found, as its callers expect.
     */
    @Override
    public ElementReference getElementById(Identity identifier, boolean deleted) {
        try {
            return getElementById(identifier, deleted, false);
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * Loads an element by its identity; not found raises CmisObjectNotFoundException. A document
     * named by an older version is answered with its latest version unless versioned is set.
     * deleted allows working copies, whose originals may be gone; without it a working copy is
     * answered with its checked-out original.
     */
    @Override
    public ElementReference getElementById(Identity identifier, boolean deleted, boolean versioned) {
        // A missing identity is treated like an unknown id, so the exists variants answer null for
        // it.
        if (identifier == null || !identifier.hasIdentity()) {
            throw new CmisObjectNotFoundException("No identity given");
        }
        Session current = getCurrentSession();
        OperationContext context = getDefaultOperationContext(current);
        CmisObject object = current.getObject(identifier.getIdentity(), context);
        if (object instanceof Document) {
            Document document = (Document) object;
            // Example: the id of a working copy with deleted false yields the latest version of
            // its series; with deleted true the working copy itself is kept. An older version with
            // versioned false yields the latest version, with versioned true the version itself.
            if (!deleted && Boolean.TRUE.equals(document.isPrivateWorkingCopy())) {
                object = current.getLatestDocumentVersion(document.getVersionSeriesId(), false, context);
            } else if (!versioned && !Boolean.TRUE.equals(document.isPrivateWorkingCopy())
                    && !Boolean.TRUE.equals(document.isLatestVersion())) {
                object = current.getLatestDocumentVersion(document.getVersionSeriesId(), false, context);
            }
        }
        return toReference(object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ElementReference> T getElementByReference(T sourceElement, boolean force) {
        if (sourceElement == null) {
            return null;
        }
        // An already loaded reference is returned as is unless force asks for a reload.
        if (!force && sourceElement.isLoaded()) {
            return sourceElement;
        }
        // Working copies are kept since deleted is true; versioned is the opposite of force, so a
        // forced reload moves an older version on to the latest, while loading an unloaded
        // reference keeps the version it names.
        ElementReference loaded = getElementById(sourceElement.getIdentity(), true, !force);
        return (T) loaded;
    }

    @Override
    public List<DocumentReference> getVersions(DocumentReference childDocument) {
        List<DocumentReference> versions = new ArrayList<>();
        Document document = findDocument(childDocument);
        // Versions keep the order in which the server answers getAllVersions.
        for (Document version : document.getAllVersions(getDefaultOperationContext(getCurrentSession()))) {
            versions.add(toReference(DocumentReference.class, version));
        }
        return versions;
    }

    @Override
    public SiteReference getSite(ElementReference element) {
        // Folders carry their path; any other element costs an extra lookup of its first path.
        ObjectPath path = element instanceof FolderReference ? ((FolderReference) element).getPath() : getPath(element);
        // Example: "/Sites/team/documentLibrary/a.txt" has "Sites" as segment 0, so "/Sites/team"
        // is looked up. Paths outside Sites or with fewer than two segments give null.
        if (path == null || path.getSegmentCount() < 2 || !"Sites".equals(path.getSegment(0))) {
            return null;
        }
        ElementReference site = exists(new ObjectPath("/Sites/" + path.getSegment(1)));
        // The node at that path counts only when the factory built a SiteReference for it.
        return site instanceof SiteReference ? (SiteReference) site : null;
    }

    @Override
    public PageIterator<SiteReference> getSites() {
        Session current = getCurrentSession();
        // No where clause: every object of the site type is listed.
        ItemIterable<CmisObject> sites = current.queryObjects(ContentModel.TYPE_SITE, null, false,
                getDefaultOperationContext(current));
        return new ItemPageIterator<CmisObject, SiteReference>(sites, o -> toReference(SiteReference.class, o));
    }

    // +++ types

    @Override
    public boolean isTypeAvailable(String type) {
        try {
            // Not found gives false quietly; any other failure gives false with a debug log
            // instead of propagating.
            return getCurrentSession().getTypeDefinition(type) != null;
        } catch (CmisObjectNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            logger.debug("Type {} not available: {}", type, e.getMessage());
            return false;
        }
    }

    @Override
    public ElementType getElementType(ElementReference element) {
        return getElementType(element.getType());
    }

    @Override
    public ElementType getElementType(String elementType) {
        // Throws when the type is unknown, unlike isTypeAvailable.
        return new ElementType(getCurrentSession().getTypeDefinition(elementType));
    }

    @Override
    public Map<String, PropertyType> getPropertyTypes(ElementReference element, boolean onlyUpdateable) {
        // Aspect definitions are merged over the type's; aspects whose type the server doesn't
        // offer are skipped. A property id defined in both keeps the aspect's definition, since
        // putAll overwrites.
        Map<String, PropertyType> types = getPropertyTypes(element.getType(), onlyUpdateable);
        for (String aspect : element.getAspects()) {
            if (isTypeAvailable(aspect)) {
                types.putAll(getPropertyTypes(aspect, onlyUpdateable));
            }
        }
        return types;
    }

    @Override
    public Map<String, PropertyType> getPropertyTypes(ElementType type, boolean onlyUpdateable) {
        return getPropertyTypes(type.getId(), onlyUpdateable);
    }

    /**
     * The property types of a type by id, in definition order; with onlyUpdateable only those
     * that can be written.
     */
    @Override
    public Map<String, PropertyType> getPropertyTypes(String type, boolean onlyUpdateable) {
        // An unknown type raises the CMIS not-found exception.
        ObjectType objectType = getCurrentSession().getTypeDefinition(type);
        ElementType elementType = new ElementType(objectType);
        Map<String, PropertyType> types = new LinkedHashMap<>();
        Map<String, PropertyDefinition<?>> definitions = objectType.getPropertyDefinitions();
        if (definitions != null) {
            for (PropertyDefinition<?> definition : definitions.values()) {
                PropertyType propertyType = new PropertyType(definition);
                // The element type is set only on kept properties; aspectsFor reads it to tell
                // aspect properties apart.
                if (onlyUpdateable && !propertyType.isUpdatable()) {
                    continue;
                }
                propertyType.setElementType(elementType);
                types.put(propertyType.getId(), propertyType);
            }
        }
        return types;
    }

    /**
     * Finds the definition of a property among the base types and the types and aspects of its
     * prefix (e.g. cm:title in the cm aspects).
     */
    @Override
    public PropertyType getPropertyType(String propertyName) {
        Session current = getCurrentSession();
        // Searched in this order; the first root in whose type tree the property is defined wins,
        // and null means no tree defines it.
        for (String base : new String[] { BaseTypeIds.DOCUMENT, BaseTypeIds.FOLDER, BaseTypeIds.ITEM, ContentModel.TYPE_SECONDARY }) {
            PropertyType found = findPropertyType(current, base, propertyName, 0);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private PropertyType findPropertyType(Session current, String typeId, String propertyName, int depth) {
        ObjectType type;
        try {
            // An unknown root type just ends this branch of the search.
            type = current.getTypeDefinition(typeId);
        } catch (CmisObjectNotFoundException e) {
            return null;
        }
        // The type itself is checked before its children, so the property is found on the nearest
        // type of the tree.
        PropertyDefinition<?> definition = type.getPropertyDefinitions() == null ? null : type.getPropertyDefinitions().get(propertyName);
        if (definition != null) {
            PropertyType propertyType = new PropertyType(definition);
            propertyType.setElementType(new ElementType(type));
            return propertyType;
        }
        // Descent stops beyond depth 8, so at most ten levels (depths 0 to 9) are checked,
        // bounding the calls on deep type trees.
        if (depth > 8) {
            return null;
        }
        // true asks the server for the children's property definitions, which the recursion reads.
        for (ObjectType child : current.getTypeChildren(typeId, true)) {
            PropertyType found = findPropertyType(current, child.getId(), propertyName, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // +++ properties and aspects

    /**
     * The values of the named properties; without names all properties of the element (the
     * property forms read them so).
     */
    @Override
    public Map<String, Object> getProperties(ElementReference element, String... propertyName) {
        CmisObject object = findObject(element);
        Map<String, Object> properties = new LinkedHashMap<>();
        // Example: no names give every property of the object, multi-valued ones as lists; the
        // name "cmis:name" gives just that key. A null array counts as no names.
        if (propertyName == null || propertyName.length == 0) {
            object.getProperties().forEach(p -> properties.put(p.getId(), p.isMultiValued() ? p.getValues() : p.getFirstValue()));
        }
        for (String name : propertyName == null ? new String[0] : propertyName) {
            properties.put(name, object.getPropertyValue(name));
        }
        return properties;
    }

    @Override
    public Object getProperty(ElementReference element, String propertyName) {
        return findObject(element).getPropertyValue(propertyName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ElementReference> T updateProperties(T element, Map<String, Object> properties) {
        CmisObject object = findObject(element);
        // Copied so the caller's map stays as it was.
        Map<String, Object> update = new HashMap<>(properties);
        // Aspect properties need the aspect on the object, so aspects defining them are added.
        List<String> addAspects = new ArrayList<>(aspectsFor(object, update.keySet()));
        // The list goes to updateProperties as aspects to add; none are removed.
        CmisObject updated = object.updateProperties(update, addAspects, null);
        // The reference is built from the object updateProperties returns, not from the one loaded
        // before.
        return (T) toReference(updated);
    }

    /**
     * Aspects not yet on the object that define one of the properties.
     */
    protected Set<String> aspectsFor(CmisObject object, Set<String> propertyIds) {
        Set<String> aspects = new LinkedHashSet<>();
        ObjectType type = object.getType();
        for (String propertyId : propertyIds) {
            // A property the object's own type defines needs no aspect.
            if (type.getPropertyDefinitions() != null && type.getPropertyDefinitions().containsKey(propertyId)) {
                continue;
            }
            // Nor does one defined by a secondary type already on the object.
            if (object.getSecondaryTypes() != null) {
                boolean present = object.getSecondaryTypes().stream()
                        .anyMatch(s -> s.getPropertyDefinitions() != null && s.getPropertyDefinitions().containsKey(propertyId));
                if (present) {
                    continue;
                }
            }
            // Otherwise the property's defining type is searched; only ids starting with "P:" are
            // collected, so type properties and unknown ids add nothing. Two properties of the
            // same aspect add it once, since the set ignores duplicates.
            PropertyType propertyType = getPropertyType(propertyId);
            if (propertyType != null && propertyType.getElementType() != null
                    && StringUtils.startsWith(propertyType.getElementType().getId(), "P:")) {
                aspects.add(propertyType.getElementType().getId());
            }
        }
        return aspects;
    }

    @Override
    public boolean hasAspect(ElementReference element, String aspect) {
        CmisObject object = findObject(element);
        return getAspectIds(object).contains(aspect);
    }

    protected Set<String> getAspectIds(CmisObject object) {
        Set<String> aspects = new LinkedHashSet<>();
        // Alfresco's aspect extension is used where the object offers it, else the CMIS secondary
        // types; an object with neither gives an empty set.
        if (object instanceof AlfrescoAspects) {
            for (ObjectType aspect : ((AlfrescoAspects) object).getAspects()) {
                aspects.add(aspect.getId());
            }
        } else if (object.getSecondaryTypes() != null) {
            object.getSecondaryTypes().forEach(s -> aspects.add(s.getId()));
        }
        return aspects;
    }

    @Override
    public <T extends ElementReference> T addAspect(T element, String aspect) {
        return addAspect(element, aspect, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ElementReference> T addAspect(T element, String aspect, Map<String, ?> properties) {
        CmisObject object = findObject(element);
        // No properties means an empty map, so only the aspect is added.
        Map<String, Object> update = properties == null ? new HashMap<>() : new HashMap<>(properties);
        CmisObject updated = object.updateProperties(update, Collections.singletonList(aspect), null);
        return (T) toReference(updated);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ElementReference> T removeAspect(T element, String aspect) {
        CmisObject object = findObject(element);
        // An empty property map with the aspect as removal list; nothing is added.
        CmisObject updated = object.updateProperties(new HashMap<>(), null, Collections.singletonList(aspect));
        return (T) toReference(updated);
    }

    @Override
    public void copyOrUpdateProperties(ElementReference source, Set<String> properties, Map<String, Object> filters,
            ElementReference... targets) {
        // The source is read once; each target is then updated on its own, so aspects are added
        // per target where needed.
        CmisObject object = findObject(source);
        Map<String, Object> values = new HashMap<>();
        for (String property : properties) {
            values.put(property, object.getPropertyValue(property));
        }
        // Filter entries overwrite copied values of the same key.
        if (filters != null) {
            values.putAll(filters);
        }
        // Targets are updated in order; a failure stops the loop and leaves the earlier targets
        // updated.
        for (ElementReference target : targets) {
            updateProperties(target, values);
        }
    }

    @Override
    public Set<Value> getElementValues(FormFieldValueQuery query) {
        Set<Value> values = new LinkedHashSet<>();
        Session current = getCurrentSession();
        ItemIterable<QueryResult> results = current.query(query.getQuery(), false);
        // With a limit only the first page of that size is read, e.g. limit 20 gives at most 20
        // rows; without one every result is iterated.
        if (query.getLimit() != null) {
            results = results.getPage(query.getLimit());
        }
        for (QueryResult result : results) {
            Object value = result.getPropertyValueById(query.getValuePropertyId());
            // Without a label property the value doubles as label; a null label falls back to the
            // value's text.
            Object label = query.getLabelPropertyId() == null ? value : result.getPropertyValueById(query.getLabelPropertyId());
            // Rows without a value are skipped.
            if (value != null) {
                values.add(new Value(value, label == null ? String.valueOf(value) : String.valueOf(label)));
            }
        }
        return values;
    }

    // +++ create, copy, move, delete, rename

    @Override
    public FolderReference createFolders(ObjectPath path) {
        // Walks the path from the root, e.g. "/a/b": an existing folder "/a" is reused and a
        // missing "/a/b" is created under it. A non-folder at a segment leads to creating a folder
        // of that name there.
        FolderReference folder = getRoot();
        ObjectPath current = new ObjectPath();
        for (String segment : path.getSegments()) {
            current = new ObjectPath(current).append(segment);
            ElementReference existing = exists(current);
            if (existing instanceof FolderReference) {
                folder = (FolderReference) existing;
            } else {
                // NONE keeps the segment's name, so the created folder matches the path.
                folder = createFolder(folder, segment, RenamingStrategy.NONE);
            }
        }
        return folder;
    }

    @Override
    public FolderReference createFolder(FolderReference parent, String name, RenamingStrategy rename) {
        return createFolder(parent, name, null, rename);
    }

    @Override
    public FolderReference createFolder(FolderReference parent, String name, Map<String, Object> properties,
            RenamingStrategy rename) {
        Folder parentFolder = findFolder(parent);
        // NONE and MERGE keep the requested name; INCREMENT and TIMESTAMP may choose a free
        // variant.
        String folderName = getTargetName(parentFolder, name, rename);
        Map<String, Object> props = new HashMap<>();
        if (properties != null) {
            props.putAll(properties);
        }
        // cmis:folder is the default type when the properties name none; the name is always the
        // computed one and overrides a name in the properties.
        props.putIfAbsent(PropertyIds.OBJECT_TYPE_ID, BaseTypeIds.FOLDER);
        props.put(PropertyIds.NAME, folderName);
        // MERGE answers an existing folder of the name instead of creating one; when a document
        // holds the name, creation goes ahead and the server decides.
        if (rename == RenamingStrategy.MERGE) {
            CmisObject existing = findChild(parentFolder, folderName);
            if (existing instanceof Folder) {
                return toReference(FolderReference.class, existing);
            }
        }
        return toReference(FolderReference.class, parentFolder.createFolder(props));
    }

    @Override
    public DocumentReference createDocument(FolderReference targetFolder, DataSource source, RenamingStrategy rename,
            ProgressMonitor progressMonitor) {
        return createDocument(targetFolder, source, null, rename, progressMonitor);
    }

    /**
     * Creates a document from the data source. With MERGE an existing document of the name gets
     * the content as new (minor) version instead.
     */
    @Override
    public DocumentReference createDocument(FolderReference targetFolder, DataSource source,
            Map<String, Object> properties, RenamingStrategy rename, ProgressMonitor progressMonitor) {
        Folder parentFolder = findFolder(targetFolder);
        // A name given with the properties wins over the data source's (e.g. a drive's temp file).
        String requested = properties != null && properties.get(PropertyIds.NAME) != null
                ? properties.get(PropertyIds.NAME).toString() : source.getName();
        // MERGE looks up the name before any renaming; a folder of that name is not merged and
        // creation proceeds.
        if (rename == RenamingStrategy.MERGE) {
            CmisObject existing = findChild(parentFolder, requested);
            if (existing instanceof Document) {
                DocumentReference reference = toReference(DocumentReference.class, existing);
                return uploadDocument(reference, source, new CheckInInfo(false, false, null), progressMonitor);
            }
        }
        String name = getTargetName(parentFolder, requested, rename);
        Map<String, Object> props = new HashMap<>();
        if (properties != null) {
            props.putAll(properties);
        }
        // The document type is the default when the properties name none; the computed name always
        // overrides.
        props.putIfAbsent(PropertyIds.OBJECT_TYPE_ID, BaseTypeIds.DOCUMENT);
        props.put(PropertyIds.NAME, name);
        // The stream is closed by try-with-resources whether creation succeeds or fails.
        try (InputStream in = openStream(source, progressMonitor)) {
            ContentStream stream = createContentStream(name, source, in);
            // New documents start as major versions.
            Document document = parentFolder.createDocument(props, stream, VersioningState.MAJOR);
            // Reloaded by series so the reference carries the latest version and its server-side
            // properties.
            DocumentReference reference = toReference(DocumentReference.class, reloadLatest(document));
            // Published only after creation succeeded; no path is needed since the document
            // exists.
            publishActivity(ActivityType.ADD, reference, null);
            return reference;
        } catch (IOException e) {
            throw new ServiceException("Error reading " + source.getName(), e);
        }
    }

    /**
     * The name to create under the folder: unchanged for NONE and MERGE; for INCREMENT
     * "name (n).ext" and for TIMESTAMP "name_yyyyMMddHHmmss.ext" when the name is taken.
     */
    protected String getTargetName(Folder folder, String name, RenamingStrategy rename) {
        if (rename == null || rename == RenamingStrategy.NONE || rename == RenamingStrategy.MERGE) {
            return name;
        }
        // Only a taken name is varied; a free one is used as requested.
        if (findChild(folder, name) == null) {
            return name;
        }
        return nextName(name, rename, candidate -> findChild(folder, candidate) != null);
    }

    /**
     * The first free variant of a taken name.
     */
    static String nextName(String name, RenamingStrategy rename, Predicate<String> taken) {
        // Example for INCREMENT: "report.pdf" tries "report (1).pdf", then "report (2).pdf" and so
        // on; a name without extension gets no dot, so "notes" gives "notes (1)".
        String base = FilenameUtils.getBaseName(name);
        String extension = FilenameUtils.getExtension(name);
        String suffix = extension.isEmpty() ? "" : "." + extension;
        // TIMESTAMP appends the current time as fourteen digits; while that is taken a counter
        // follows it, up to 999 tries, and the last candidate is returned whether or not it is
        // free.
        if (rename == RenamingStrategy.TIMESTAMP) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String candidate = base + "_" + format.format(new Date()) + suffix;
            int i = 1;
            while (taken.test(candidate) && i < 1000) {
                candidate = base + "_" + format.format(new Date()) + "_" + i++ + suffix;
            }
            return candidate;
        }
        // INCREMENT tries counters 1 to 9999 and throws ServiceException when all are taken.
        for (int i = 1; i < 10000; i++) {
            String candidate = base + " (" + i + ")" + suffix;
            if (!taken.test(candidate)) {
                return candidate;
            }
        }
        throw new ServiceException("No free name for " + name);
    }

    protected CmisObject findChild(Folder folder, String name) {
        try {
            // Built from the folder's path without a double slash below the root: "/" and "a.txt"
            // give "/a.txt".
            String path = StringUtils.removeEnd(folder.getPath(), "/") + "/" + name;
            return getCurrentSession().getObjectByPath(path, getDefaultOperationContext(getCurrentSession()));
        } catch (CmisObjectNotFoundException e) {
            // Not found means the name is free.
            return null;
        }
    }

    protected InputStream openStream(DataSource source, ProgressMonitor monitor) throws IOException {
        // Without a monitor the raw stream is used; otherwise reads are reported through
        // ProgressInputStream.
        InputStream in = source.getInputStream();
        return monitor == null ? in : new ProgressInputStream(monitor, in);
    }

    protected ContentStream createContentStream(String name, DataSource source, InputStream in) {
        // A blank content type becomes the generic binary type first; the name then decides
        // whenever MimeTypes treats the type as undefined.
        String mimeType = StringUtils.defaultIfBlank(source.getContentType(), "application/octet-stream");
        if (MimeTypes.isUndefined(mimeType)) {
            // A temp file (FTP drive, forms editor) tells no type: the document's name does.
            mimeType = getMimeTypeService().getMimeType(name);
        }
        // -1 marks the length as unknown; only file sources report one.
        long length = -1;
        if (source instanceof FileDataSource) {
            length = ((FileDataSource) source).getFile().length();
        }
        return getCurrentSession().getObjectFactory().createContentStream(name, length, mimeType, in);
    }

    protected Document reloadLatest(Document document) {
        Session current = getCurrentSession();
        // Falls back to the object id when no series id is known.
        return current.getLatestDocumentVersion(document.getVersionSeriesId() != null
                ? document.getVersionSeriesId() : document.getId(), false, getDefaultOperationContext(current));
    }

    @Override
    public DocumentReference copyReference(FolderReference targetFolder, DocumentReference source, String newName,
            boolean minorVersion, ProgressMonitor progressMonitor) {
        Document document = findDocument(source);
        Folder folder = findFolder(targetFolder);
        Map<String, Object> properties = new HashMap<>();
        // A blank new name keeps the source's name.
        properties.put(PropertyIds.NAME, StringUtils.defaultIfBlank(newName, document.getName()));
        Document copy = document.copy(folder, properties, minorVersion ? VersioningState.MINOR : VersioningState.MAJOR,
                null, null, null, getDefaultOperationContext(getCurrentSession()));
        return toReference(DocumentReference.class, copy);
    }

    @Override
    public List<ElementReference> moveReference(FolderReference targetFolder, ElementReference... references) {
        List<ElementReference> moved = new ArrayList<>();
        Folder target = findFolder(targetFolder);
        for (ElementReference reference : references) {
            // Each reference must be fileable; it is moved from its first parent to the target,
            // one at a time, so a failure leaves earlier ones moved.
            FileableCmisObject object = (FileableCmisObject) findObject(reference);
            List<Folder> parents = object.getParents();
            if (parents.isEmpty()) {
                throw new ServiceException("Unfiled element cannot be moved: " + reference);
            }
            moved.add(toReference(object.move(parents.get(0), target)));
        }
        return moved;
    }

    @Override
    public List<ElementReference> addReference(FolderReference targetFolder, ElementReference... references) {
        List<ElementReference> added = new ArrayList<>();
        Folder target = findFolder(targetFolder);
        for (ElementReference reference : references) {
            FileableCmisObject object = (FileableCmisObject) findObject(reference);
            // true files every version in the target as well.
            object.addToFolder(target, true);
            // Reloaded so the reference shows the new parent.
            added.add(toReference(findObject(reference)));
        }
        return added;
    }

    @Override
    public List<ElementReference> removeReference(FolderReference folder, ElementReference... references) {
        List<ElementReference> removed = new ArrayList<>();
        Folder source = findFolder(folder);
        for (ElementReference reference : references) {
            FileableCmisObject object = (FileableCmisObject) findObject(reference);
            object.removeFromFolder(source);
            // Reloaded so the reference no longer lists the removed parent.
            removed.add(toReference(findObject(reference)));
        }
        return removed;
    }

    /**
     * Deletes the element (a folder with its whole tree) and returns the ids of the objects that
     * could not be deleted, empty on success.
     */
    @Override
    public List<String> delete(ElementReference element) {
        CmisObject object = findObject(element);
        // The path is taken before deleting, since it can't be read afterwards, and only when an
        // activity will be published.
        ObjectPath path = isActivityPublished() ? getPath(element) : null;
        if (object instanceof Folder) {
            // Every version and unfiled object of the tree is deleted and the server continues
            // past failures; the ids that failed come back.
            List<String> failed = ((Folder) object).deleteTree(true, UnfileObject.DELETE, true);
            publishActivity(ActivityType.DELETE, element, path);
            // A null answer counts as full success.
            return failed == null ? new ArrayList<>() : failed;
        }
        // true deletes every version of a document.
        object.delete(true);
        publishActivity(ActivityType.DELETE, element, path);
        return new ArrayList<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ElementReference> T rename(T element, String name) {
        CmisObject object = findObject(element);
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.NAME, name);
        try {
            return (T) toReference(object.updateProperties(properties));
        } catch (CmisContentAlreadyExistsException e) {
            // A taken name becomes a ServiceException with a readable message; other failures
            // propagate as they are.
            throw new ServiceException("An element named " + name + " exists already", e);
        }
    }

    /**
     * Gives the content the MIME type and the name the extension (the explorer passes the
     * extension second, the MIME type third).
     */
    @Override
    public DocumentReference changeMimeType(DocumentReference document, String extension, String mimeType) {
        Document object = findDocument(document);
        ContentStream content = object.getContentStream();
        if (content == null) {
            throw new ServiceException("Document has no content: " + document);
        }
        // Example: "report.docx" with extension " .pdf" gives "report.pdf"; a blank extension
        // keeps the name.
        String name = StringUtils.isBlank(extension) ? object.getName()
                : FilenameUtils.getBaseName(object.getName()) + "." + StringUtils.removeStart(extension.trim(), ".");
        // The content is re-sent under the new MIME type, with overwrite and refresh on.
        try (InputStream in = content.getStream()) {
            ContentStream stream = getCurrentSession().getObjectFactory()
                    .createContentStream(name, content.getLength(), mimeType, in);
            object.setContentStream(stream, true, true);
        } catch (IOException e) {
            throw new ServiceException("Error changing MIME type of " + document, e);
        }
        // The latest version is reloaded because setting content may create one; if it doesn't
        // carry the new name, a separate update sets it.
        Document latest = reloadLatest(object);
        if (!name.equals(latest.getName())) {
            latest = (Document) latest.updateProperties(Collections.singletonMap(PropertyIds.NAME, name));
        }
        return toReference(DocumentReference.class, latest);
    }

    @Override
    public DocumentReference mergeDocument(DocumentReference source, DocumentReference target, CheckInInfo info,
            ProgressMonitor monitor) {
        Document sourceDocument = findDocument(source);
        ContentStream content = sourceDocument.getContentStream();
        // Named after the target, so a check-in that takes over the source name still keeps the
        // target's name.
        DataSource dataSource = new ContentDataSource(content, target.getName());
        return uploadDocument(target, dataSource, info, monitor);
    }

    // +++ content

    @Override
    public InputStream getContentStream(DocumentReference document) {
        // A document without content gives null.
        ContentStream content = findDocument(document).getContentStream();
        return content == null ? null : content.getStream();
    }

    @Override
    public File downloadDocument(DocumentReference document, File target, TargetOption targetOption,
            ProgressMonitor progressMonitor) {
        // A directory target gets a file named after the document inside it.
        File file = target.isDirectory() ? new File(target, document.getName()) : target;
        // An existing file is handled per option; SKIP_EXISTING returns null without downloading
        // or publishing.
        if (file.exists()) {
            file = resolveExisting(file, targetOption);
            if (file == null) {
                return null;
            }
        }
        Document object = findDocument(document);
        writeContent(object, file, progressMonitor);
        publishActivity(ActivityType.DOWNLOAD, document, null);
        return file;
    }

    /**
     * Decides what happens to a file in the way: the file to write, or null to skip.
     */
    static File resolveExisting(File file, TargetOption option) {
        // No option means overwrite.
        if (option == null || option == TargetOption.OVERWRITE_EXISTING) {
            return file;
        }
        switch (option) {
        case SKIP_EXISTING:
            return null;
        case DELETE_EXISTING:
        // Both options delete the file quietly and write to the same path.
        case TRASH_EXISTING:
            FileUtils.deleteQuietly(file);
            return file;
        case RENAME_EXISTING:
        default:
            // Example: "a.txt" present gives "a (1).txt", or the first free counter beside it.
            String name = nextName(file.getName(), RenamingStrategy.INCREMENT, n -> new File(file.getParentFile(), n).exists());
            return new File(file.getParentFile(), name);
        }
    }

    protected void writeContent(Document object, File file, ProgressMonitor monitor) {
        ContentStream content = object.getContentStream();
        try {
            // Missing parent directories are created first.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // A document without content gives an empty file rather than none.
            if (content == null) {
                FileUtils.touch(file);
                return;
            }
            try (InputStream in = monitor == null ? content.getStream() : new ProgressInputStream(monitor, content.getStream())) {
                FileUtils.copyInputStreamToFile(in, file);
            }
        } catch (IOException e) {
            throw new ServiceException("Error writing " + file, e);
        }
    }

    /**
     * Stores the content as a new version: checks the document out (unless it is a working copy),
     * sets the content and checks in with the given info.
     */
    @Override
    public DocumentReference uploadDocument(DocumentReference document, DataSource source, CheckInInfo info,
            ProgressMonitor progressMonitor) {
        Document object = findDocument(document);
        Document working;
        boolean ownCheckOut = false;
        // A working copy is written directly, a checked-out document through its existing working
        // copy; only an unlocked document is checked out here, and only that check-out is undone
        // on failure.
        if (Boolean.TRUE.equals(object.isPrivateWorkingCopy())) {
            working = object;
        } else if (Boolean.TRUE.equals(object.isVersionSeriesCheckedOut())) {
            working = getWorkingCopy(object);
        } else {
            ObjectId id = object.checkOut();
            working = (Document) getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession()));
            ownCheckOut = true;
        }
        // Errors from here on cancel the own check-out, so a failed upload doesn't leave the
        // document locked.
        try (InputStream in = openStream(source, progressMonitor)) {
            Map<String, Object> properties = new HashMap<>();
            // With a new name the data source's name is taken over at check-in; otherwise the name
            // stays.
            if (info != null && info.isNewName()) {
                properties.put(PropertyIds.NAME, source.getName());
            }
            ContentStream stream = createContentStream(working.getName(), source, in);
            // Without info the check-in makes a major version without comment.
            ObjectId id = working.checkIn(info == null || info.isMajorVersion(), properties, stream,
                    info == null ? null : info.getComment());
            Document checkedIn = (Document) getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession()));
            DocumentReference reference = toReference(DocumentReference.class, reloadLatest(checkedIn));
            publishActivity(ActivityType.UPDATE, reference, null);
            return reference;
        } catch (IOException | RuntimeException e) {
            if (ownCheckOut) {
                try {
                    working.cancelCheckOut();
                } catch (RuntimeException ce) {
                    logger.warn("Could not cancel check-out of {}", document, ce);
                }
            }
            // Runtime errors are rethrown unchanged; I/O errors are wrapped in ServiceException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new ServiceException("Error uploading " + source.getName(), e);
        }
    }

    /**
     * Replaces the content in place (no new version by the client).
     */
    @Override
    public DocumentReference updateDocument(DocumentReference document, DataSource source, ProgressMonitor monitor) {
        Document object = findDocument(document);
        try (InputStream in = openStream(source, monitor)) {
            ContentStream stream = createContentStream(object.getName(), source, in);
            // When the server returns no new object, the loaded document is reloaded instead.
            Document updated = object.setContentStream(stream, true);
            DocumentReference reference = toReference(DocumentReference.class, updated == null ? reloadLatest(object) : reloadLatest(updated));
            publishActivity(ActivityType.UPDATE, reference, null);
            return reference;
        } catch (IOException e) {
            throw new ServiceException("Error updating " + document, e);
        }
    }

    @Override
    public List<RenditionReference> getRenditions(DocumentReference document) {
        Session current = getCurrentSession();
        OperationContext context = getDefaultOperationContext(current);
        // The default context excludes renditions, so this call's own context asks for all of
        // them.
        context.setRenditionFilterString("*");
        // Loaded by identity directly, without the version handling of getElementById.
        CmisObject object = current.getObject(document.getIdentity().getIdentity(), context);
        List<RenditionReference> renditions = new ArrayList<>();
        if (object.getRenditions() != null) {
            for (Rendition rendition : object.getRenditions()) {
                renditions.add(new RenditionReference(rendition));
            }
        }
        return renditions;
    }

    @Override
    public FileContainer getTempFileContainer() {
        // Created lazily: the configured folder, or "ezuno" under the system temp directory.
        if (tempFileContainer == null) {
            String folder = StringUtils.trimToNull(getSettingValue("setting.application.system.temp.folder"));
            File target = folder != null ? new File(folder) : new File(FileUtils.getTempDirectory(), "ezuno");
            tempFileContainer = new TempFileContainer(target);
        }
        return tempFileContainer;
    }

    // +++ check-out, check-in

    protected Document getWorkingCopy(Document document) {
        if (Boolean.TRUE.equals(document.isPrivateWorkingCopy())) {
            return document;
        }
        // A current version names its working copy; an older version may not, so the latest
        // version of its series is asked.
        String id = document.getVersionSeriesCheckedOutId();
        if (id == null) {
            // the checked-out id may be hidden in older versions
            id = reloadLatest(document).getVersionSeriesCheckedOutId();
        }
        if (id == null) {
            // Neither version names a working copy, so there is nothing to check in or cancel.
            throw new ServiceException("Document is not checked out: " + document.getName());
        }
        return (Document) getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession()));
    }

    protected Document getOriginal(Document working) {
        // false asks for the latest version of any kind, not only the latest major one.
        return getCurrentSession().getLatestDocumentVersion(working.getVersionSeriesId(), false,
                getDefaultOperationContext(getCurrentSession()));
    }

    /**
     * Checks the document out and downloads the working copy's content to the target.
     */
    @Override
    public ReferenceNode checkOut(DocumentReference document, File target, TargetOption targetOption,
            ProgressMonitor progressMonitor) {
        Document object = findDocument(document);
        // The check-out happens before any file is written, so a write failure leaves the document
        // checked out.
        ObjectId id = object.checkOut();
        Document working = (Document) getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession()));
        DocumentReference workingReference = toReference(DocumentReference.class, working);
        File file = null;
        // Without a target only the check-out is done and the nodes carry no file; a skipped
        // existing file also leaves file null.
        if (target != null) {
            file = target.isDirectory() ? new File(target, working.getName()) : target;
            if (file.exists()) {
                file = resolveExisting(file, targetOption);
            }
            if (file != null) {
                writeContent(working, file, progressMonitor);
            }
        }
        // The original carries the working copy as added child, so listeners learn of the new
        // working copy together with its original.
        return new ReferenceNode(toReference(DocumentReference.class, getOriginal(working)), file)
                .withChild(new ReferenceNode(workingReference, file, ElementReferenceEventType.ADD));
    }

    @Override
    public ReferenceNode checkIn(DocumentReference document, DataSource source, CheckInInfo info,
            ProgressMonitor progressMonitor) {
        // The reference may name the original or its working copy; getWorkingCopy resolves both.
        Document working = getWorkingCopy(findDocument(document));
        DocumentReference workingReference = toReference(DocumentReference.class, working);
        // A null source checks in without new content; try-with-resources skips the null stream.
        try (InputStream in = source == null ? null : openStream(source, progressMonitor)) {
            Map<String, Object> properties = new HashMap<>();
            if (source != null && info != null && info.isNewName()) {
                properties.put(PropertyIds.NAME, source.getName());
            }
            ContentStream stream = in == null ? null : createContentStream(working.getName(), source, in);
            ObjectId id = working.checkIn(info == null || info.isMajorVersion(), properties, stream,
                    info == null ? null : info.getComment());
            Document checkedIn = reloadLatest((Document) getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession())));
            // The quick check-out entry of the document is dropped, so a normal check-in also ends
            // a quick check-out.
            removeStoreFile(quickCheckOutFileStore, getStoreKey(workingReference));
            DocumentReference reference = toReference(DocumentReference.class, checkedIn);
            // Tells listeners the content changed, the working copy is gone and the parent's
            // listing changed.
            return new ReferenceNode(reference).withModification(Modification.CONTENT)
                    .withChild(new ReferenceNode(workingReference, ElementReferenceEventType.REMOVE))
                    .withChild(childrenOf(getParent(reference)));
        } catch (IOException e) {
            throw new ServiceException("Error checking in " + document, e);
        }
    }

    @Override
    public ReferenceNode cancelCheckOut(WorkingReference working, ProgressMonitor monitor) {
        Document object = findDocument(working);
        Document workingCopy = getWorkingCopy(object);
        DocumentReference workingReference = toReference(DocumentReference.class, workingCopy);
        // Read before cancelling, since the working copy is gone afterwards.
        String seriesId = workingCopy.getVersionSeriesId();
        workingCopy.cancelCheckOut();
        // A cancelled quick check-out loses its stored file too.
        removeStoreFile(quickCheckOutFileStore, getStoreKey(workingReference));
        Session current = getCurrentSession();
        Document original = current.getLatestDocumentVersion(seriesId, false, getDefaultOperationContext(current));
        DocumentReference reference = toReference(DocumentReference.class, original);
        return new ReferenceNode(reference)
                .withChild(new ReferenceNode(workingReference, ElementReferenceEventType.REMOVE))
                .withChild(childrenOf(getParent(reference)));
    }

    @Override
    public PageIterator<DocumentReference> getCheckedOutDocumentReferences() {
        Session current = getCurrentSession();
        ItemIterable<Document> documents = current.getCheckedOutDocs(getDefaultOperationContext(current));
        return new ItemPageIterator<Document, DocumentReference>(documents, d -> toReference(DocumentReference.class, d));
    }

    // +++ quick check-out and quick edit bookkeeping

    /**
     * The key of a document in the file stores: the id part of its version series, which the
     * original and its working copy share; the reference's own id part otherwise.
     */
    static String getStoreKey(WorkingReference reference) {
        // Example: an original and its working copy share the series id, so both map to the same
        // store entry.
        Object seriesId = reference.getProperty(PropertyIds.VERSION_SERIES_ID);
        if (seriesId instanceof String && StringUtils.isNotBlank((String) seriesId)) {
            return Identity.create((String) seriesId).getIdPart();
        }
        // Without a usable series id the reference's own identity decides.
        return reference.getIdentity().getIdPart();
    }

    /**
     * A children modification of the folder, so a listing that showed the working copy in place of
     * its original lists the original again; null without a folder.
     */
    private static ReferenceNode childrenOf(FolderReference folder) {
        return folder == null ? null : new ReferenceNode(folder).withModification(Modification.CHILDREN);
    }

    private static void removeStoreFile(WatchingFileStore store, String key) {
        // Saved right after removal so the store's saved state matches; a null store or an absent
        // key changes nothing.
        if (store != null && store.containsFile(key)) {
            store.removeFile(key);
            store.save();
        }
    }

    /**
     * Checks the document out (marked with the quick check-out aspect) and puts the working copy's
     * content into the quick check-out store, where the file handler watches it.
     */
    @Override
    public ReferenceNode quickCheckOut(WorkingReference working, ProgressMonitor progressMonitor) {
        if (quickCheckOutFileStore == null) {
            throw new ServiceException("No quick check-out store configured");
        }
        Document object = findDocument(working);
        Document workingCopy;
        // An existing check-out is reused, whoever made it; otherwise the document is checked out
        // here.
        if (Boolean.TRUE.equals(object.isPrivateWorkingCopy()) || Boolean.TRUE.equals(object.isVersionSeriesCheckedOut())) {
            workingCopy = getWorkingCopy(object);
        } else {
            ObjectId id = object.checkOut();
            workingCopy = (Document) getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession()));
        }
        // The aspect is added only when missing; the object updateProperties returns is used from
        // then on.
        if (!getAspectIds(workingCopy).contains(ContentModel.ASPECT_QUICK_CHECKED_OUT)) {
            workingCopy = (Document) workingCopy.updateProperties(new HashMap<>(),
                    Collections.singletonList(ContentModel.ASPECT_QUICK_CHECKED_OUT), null);
        }
        DocumentReference workingReference = toReference(DocumentReference.class, workingCopy);
        String key = getStoreKey(workingReference);
        File file;
        ContentStream content = workingCopy.getContentStream();
        // Empty content gives an empty stored file.
        try (InputStream in = content == null ? IOUtils.toInputStream("", "UTF-8")
                : progressMonitor == null ? content.getStream() : new ProgressInputStream(progressMonitor, content.getStream())) {
            // Any earlier entry under the key is removed first, so a repeated quick check-out
            // replaces the file.
            quickCheckOutFileStore.removeFile(key);
            file = quickCheckOutFileStore.createFile(key, workingCopy.getName(), workingCopy.getName(), in);
            quickCheckOutFileStore.save();
        } catch (IOException e) {
            throw new ServiceException("Error storing quick check-out of " + working, e);
        }
        return new ReferenceNode(toReference(DocumentReference.class, getOriginal(workingCopy)), file)
                .withChild(new ReferenceNode(workingReference, file, ElementReferenceEventType.ADD));
    }

    /**
     * Checks in the stored file (when there is one) and removes it from the store.
     */
    @Override
    public ReferenceNode quickCheckIn(WorkingReference working, CheckInInfo info, ProgressMonitor monitor) {
        String key = getStoreKey(working);
        File file = quickCheckOutFileStore == null ? null : quickCheckOutFileStore.getFile(key);
        // A missing store or file checks in without new content.
        DataSource source = file != null && file.isFile() ? new FileDataSource(file) : null;
        ReferenceNode node = checkIn((DocumentReference) working, source, info, monitor);
        // checkIn already removes the entry under the working copy's key; this removes it again
        // under the given reference's key, a no-op when both keys agree.
        removeStoreFile(quickCheckOutFileStore, key);
        return node;
    }

    /**
     * checkedOut: the document has a quick check-out file in the store; available: the file exists
     * on disk; changed: it differs from the content checked out.
     */
    @Override
    public CheckOutInfo quickCheckInfo(WorkingReference working) {
        String key = getStoreKey(working);
        WatchingFileStore store = quickCheckOutFileStore;
        boolean checkedOut = store != null && store.containsFile(key);
        CheckOutInfo info = new CheckOutInfo(checkedOut);
        // available and changed are set only for a checked-out document.
        if (checkedOut) {
            File file = store.getFile(key);
            info.setAvailable(file != null && file.exists());
            info.setChanged(store.hasChanged(key));
        }
        return info;
    }

    /**
     * Downloads the document into the quick edit store (once; an entry is kept while it is edited)
     * and returns the file, which the file handler uploads on change.
     */
    @Override
    public File quickEdit(DocumentReference document, ProgressMonitor progressMonitor) {
        if (quickEditFileStore == null) {
            throw new ServiceException("No quick edit store configured");
        }
        String key = getStoreKey(document);
        // An entry whose file still exists is reused without downloading; one whose file is gone
        // is dropped and the document downloaded again.
        if (quickEditFileStore.containsFile(key)) {
            File file = quickEditFileStore.getFile(key);
            if (file != null && file.exists()) {
                return file;
            }
            quickEditFileStore.removeFile(key);
        }
        Document object = findDocument(document);
        ContentStream content = object.getContentStream();
        // Empty content gives an empty file, so the editor still has something to open.
        try (InputStream in = content == null ? IOUtils.toInputStream("", "UTF-8")
                : progressMonitor == null ? content.getStream() : new ProgressInputStream(progressMonitor, content.getStream())) {
            File file = quickEditFileStore.createFile(key, object.getName(), object.getName(), in);
            // Saved right away so the new entry is recorded along with the file.
            quickEditFileStore.save();
            return file;
        } catch (IOException e) {
            throw new ServiceException("Error storing quick edit of " + document, e);
        }
    }

    /**
     * UNDEFINED when the document is not quick edited, CHANGED when its file differs from the last
     * upload, SYNCED otherwise.
     */
    @Override
    public SyncState isQuickEditing(DocumentReference document) {
        WatchingFileStore store = quickEditFileStore;
        String key = getStoreKey(document);
        if (store == null || !store.containsFile(key)) {
            return SyncState.UNDEFINED;
        }
        return store.hasChanged(key) ? SyncState.CHANGED : SyncState.SYNCED;
    }

    // +++ queries and searches

    @Override
    public PageIterator<QueryResult> query(String query) {
        Session current = getCurrentSession();
        // Rows are handed out unchanged.
        return new ItemPageIterator<QueryResult, QueryResult>(current.query(query, false, getDefaultOperationContext(current)),
                new ValueAdapterImpl<QueryResult>());
    }

    /**
     * Runs a CMIS query; rows become references directly, or with lookup set the objects are
     * loaded by their ids.
     */
    @Override
    public PageIterator<ElementReference> query(String query, QueryParameters queryParameters) {
        // Null parameters mean no lookup.
        boolean lookup = queryParameters != null && queryParameters.isLookup();
        return queryReferences(query, lookup);
    }

    protected PageIterator<ElementReference> queryReferences(String query, boolean lookup) {
        Session current = getCurrentSession();
        ItemIterable<QueryResult> results = current.query(query, false, getDefaultOperationContext(current));
        // The lookup flag is fixed per query and applies to every row.
        return new ItemPageIterator<QueryResult, ElementReference>(results, r -> toReference(r, lookup));
    }

    protected ElementReference toReference(QueryResult result, boolean lookup) {
        if (lookup) {
            // The id is read by property id first, then by query name, since rows may carry
            // either.
            String id = result.getPropertyValueById(PropertyIds.OBJECT_ID);
            if (id == null) {
                id = result.getPropertyValueByQueryName(PropertyIds.OBJECT_ID);
            }
            if (id != null) {
                // Loaded with working copies and versions kept; an object that is gone or not
                // permitted gives null.
                return exists(Identity.create(id), true, true);
            }
        }
        // Without lookup, or without an id, the row's own values make the reference.
        return decorated(referenceFactory.createReference(result));
    }

    @Override
    public PageIterator<ElementReference> search(SearchQueries query) {
        // The results of each sub-search follow those of the previous one, in the order the
        // queries are held.
        CompoundPageIterator<ElementReference> iterator = new CompoundPageIterator<>();
        query.forEach(q -> iterator.add(search(q)));
        return iterator;
    }

    @Override
    public PageIterator<ElementReference> search(SearchQuery query) {
        // The user of the connection state fills ${user}.
        return queryReferences(buildQuery(getCurrentSession(), query, getConnectionState().getUser()), query.isLookup());
    }

    @Override
    public PageIterator<ElementReference> search(PropertyQuery query) {
        return queryReferences(buildQuery(getCurrentSession(), query), query.isLookup());
    }

    /**
     * A variable of a search's where, such as ${user}.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

    /**
     * CMIS query of a search: every column of the from type (and joins), SCORE(); the text as
     * full-text condition (over the fields when given, else the whole object), none for the text
     * "*" (all); the root by IN_TREE or IN_FOLDER; the extra wheres, in which ${user}, ${now} and
     * ${today} stand for values. Types are named by their query names, values are parameters of a
     * query statement.
     */
    static String buildQuery(Session session, SearchQuery query, User user) {
        // Example: alias "d", text "budget", a root and the where "d.cmis:createdBy = ${user}"
        // give SELECT d.*, SCORE() AS the score name FROM the type's query name AS d WHERE
        // CONTAINS(d, ?) AND IN_TREE(d, ?) AND (d.cmis:createdBy = ?), bound to "budget", the
        // root's id part and the user name.
        String alias = query.getAlias();
        List<Object> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(alias).append(".*");
        SearchJoin[] joins = query.getJoins();
        if (joins != null) {
            for (SearchJoin join : joins) {
                sb.append(", ").append(join.getAlias()).append(".*");
            }
        }
        // Every query also selects the score under a fixed query name, so rows carry it under a
        // name callers know.
        sb.append(", SCORE() AS ").append(SearchQuery.SCORE_QUERY_NAME);
        sb.append(" FROM ").append(getQueryName(session, query.getFrom())).append(" AS ").append(alias);
        if (joins != null) {
            for (SearchJoin join : joins) {
                sb.append(" JOIN ").append(getQueryName(session, join.getType())).append(" AS ").append(join.getAlias());
                // Both sides of a join use the same property, e.g. "cmis:objectId" gives
                // d.cmis:objectId = j.cmis:objectId.
                sb.append(" ON ").append(alias).append(".").append(join.getOn());
                sb.append(" = ").append(join.getAlias()).append(".").append(join.getOn());
            }
        }
        List<String> conditions = new ArrayList<>();
        // A blank or "*" text adds no full-text condition.
        String text = StringUtils.trimToNull(query.getText());
        if (text != null && !"*".equals(text)) {
            String[] fields = query.getFields();
            conditions.add("CONTAINS(" + alias + ", ?)");
            if (fields == null || fields.length == 0) {
                values.add(text);
            } else {
                List<String> terms = new ArrayList<>();
                for (String field : fields) {
                    // Example: fields cm:title and cm:description with text "annual report" and no
                    // operator give cm:title:"annual report" OR cm:description:"annual report" as
                    // one parameter.
                    terms.add(field + ":" + quoteTerm(text));
                }
                String operator = " " + (query.getOperator() == null ? SearchOperator.OR : query.getOperator()).name() + " ";
                values.add(StringUtils.join(terms, operator));
            }
        }
        Identity root = query.getRoot();
        // FOLDER depth limits hits to direct children; any other depth searches the whole subtree.
        if (root != null && root.hasIdentity()) {
            String function = query.getDepth() == SearchDepth.FOLDER ? "IN_FOLDER" : "IN_TREE";
            conditions.add(function + "(" + alias + ", ?)");
            values.add(root.getIdPart());
        }
        String[] wheres = query.getWheres();
        if (wheres != null) {
            // Variables given with the query win over the defaults, which putIfAbsent only adds
            // when missing.
            Map<String, Object> variables = new HashMap<>(query.getVariables() == null ? Collections.emptyMap() : query.getVariables());
            // Without a user, ${user} becomes an empty string.
            variables.putIfAbsent(SearchQuery.VAR_USER, user == null ? "" : user.getUserName());
            variables.putIfAbsent(SearchQuery.VAR_NOW, Calendar.getInstance());
            // ${today} is midnight UTC of the current day, ${now} the current time in the local
            // zone.
            variables.putIfAbsent(SearchQuery.VAR_TODAY, DateUtils.truncate(Calendar.getInstance(TimeZone.getTimeZone("UTC")), Calendar.DATE));
            for (String where : wheres) {
                if (StringUtils.isNotBlank(where)) {
                    Matcher variable = VARIABLE.matcher(where);
                    StringBuilder resolved = new StringBuilder();
                    // Known variables become ? with their value appended in order; unknown ones
                    // stay in the text as written, since appendReplacement runs only for known
                    // ones.
                    while (variable.find()) {
                        if (variables.containsKey(variable.group(1))) {
                            values.add(variables.get(variable.group(1)));
                            variable.appendReplacement(resolved, "?");
                        }
                    }
                    variable.appendTail(resolved);
                    // Each where is parenthesised so its OR operators can't bind with the
                    // surrounding AND conditions.
                    conditions.add("(" + resolved + ")");
                }
            }
        }
        if (!conditions.isEmpty()) {
            sb.append(" WHERE ").append(StringUtils.join(conditions, " AND "));
        }
        // Placeholders are numbered by position: values were added in the order their ? appear in
        // the text (text, root, then wheres), which this loop relies on.
        QueryStatement statement = session.createQueryStatement(sb.toString());
        for (int i = 0; i < values.size(); i++) {
            setValue(statement, i + 1, values.get(i));
        }
        // toQueryString formats and escapes each bound value as a CMIS literal.
        return statement.toQueryString();
    }

    /**
     * CMIS query of a property search, built with the SearchQueryBuilder: the element type and its
     * joins, the property values (AND) as CMIS literals of a query statement and the text as
     * full-text condition, under the root.
     */
    static String buildQuery(Session session, PropertyQuery query) {
        // Property values are rendered through a one-parameter statement, so they get the same
        // literal formatting as in the other buildQuery.
        SearchQueryBuilder builder = new SearchQueryBuilder() {
            @Override
            protected String toQueryValue(Object value) {
                QueryStatement statement = session.createQueryStatement("?");
                setValue(statement, 1, value);
                return statement.toQueryString();
            }
        };
        String alias = "e";
        builder.setFrom(alias, query.getElementType());
        int i = 0;
        // Maps each type id to its alias: "e" for the element type, "j0", "j1" and so on for the
        // joins in order.
        Map<String, String> aliases = new HashMap<>();
        aliases.put(query.getElementType().getId(), alias);
        for (ElementType join : query.getJoins()) {
            String joinAlias = "j" + i++;
            aliases.put(join.getId(), joinAlias);
            builder.addJoin(joinAlias, join, PropertyIds.OBJECT_ID);
        }
        for (Entry<PropertyType, Object> entry : query.getQueryProperties().entrySet()) {
            PropertyType type = entry.getKey();
            Object value = entry.getValue();
            // Null and blank string values are left out of the conditions.
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                continue;
            }
            // A property goes to the alias of its element type; a type that is neither joined nor
            // the element type falls back to "e".
            String propertyAlias = type.getElementType() == null ? alias
                    : aliases.getOrDefault(type.getElementType().getId(), alias);
            builder.addWhere(SearchOperator.AND, propertyAlias, type, value);
        }
        if (StringUtils.isNotBlank(query.getText())) {
            // The text is trimmed and escaped before it becomes a full-text condition.
            builder.addContainsQuery(SearchOperator.AND, alias, escape(query.getText().trim()));
        }
        builder.inTree(SearchOperator.AND, alias, query.getRoot());
        return builder.createQuery();
    }

    /**
     * The query name of a type given by its id (F:st:site gives st:site); a name that is no type id
     * is taken as a query name already (MapViewerComponent joins cm:geographic so).
     */
    private static String getQueryName(Session session, String type) {
        try {
            // Failures other than not found propagate.
            return session.getTypeDefinition(type).getQueryName();
        } catch (CmisObjectNotFoundException e) {
            return type;
        }
    }

    /**
     * Sets a value as parameter of a query statement: dates as timestamps, numbers, booleans, else
     * as string.
     */
    private static void setValue(QueryStatement statement, int index, Object value) {
        // Calendar and Date both become timestamps; anything that is no number or boolean is sent
        // as its string form.
        if (value instanceof Calendar) {
            statement.setDateTimeTimestamp(index, (Calendar) value);
        } else if (value instanceof Date) {
            statement.setDateTimeTimestamp(index, (Date) value);
        } else if (value instanceof Number) {
            statement.setNumber(index, (Number) value);
        } else if (value instanceof Boolean) {
            statement.setBoolean(index, (Boolean) value);
        } else {
            statement.setString(index, String.valueOf(value));
        }
    }

    private static String quoteTerm(String text) {
        // Only a text with a space is quoted, so "annual report" becomes a phrase while "budget"
        // stays a single term.
        return text.contains(" ") ? "\"" + text + "\"" : text;
    }

    /**
     * Escapes a text for a CMIS string literal.
     */
    static String escape(String text) {
        // Both replacements happen in one pass, so the backslash added before a quote is not
        // doubled again: "it's" gives "it\'s".
        return StringUtils.replaceEach(text, new String[] { "\\", "'" }, new String[] { "\\\\", "\\'" });
    }

    // +++ categories

    /**
     * The category (or tag) of an id, as held in cm:categories and cm:taggable; null when there is
     * no such node.
     */
    @Override
    public Category getCategory(String id) {
        // Blank ids give null without a server call.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        try {
            // An id the server rejects as invalid counts as missing too.
            return new Category(getCurrentSession().getObject(id, getDefaultOperationContext(getCurrentSession())));
        } catch (CmisObjectNotFoundException | CmisInvalidArgumentException e) {
            return null;
        }
    }

    /**
     * The categories directly below the path of the category tree (the root categories for null).
     */
    @Override
    public PageIterator<Category> getCategories(ObjectPath path) {
        // The lookup runs below the category root, with the given path's segments after it.
        ObjectPath root = new ObjectPath("generalclassifiable");
        if (path != null) {
            root.append(path);
        }
        StringBuilder lucene = new StringBuilder("PATH:\"/cm:generalclassifiable");
        for (String segment : root.pathAfter(0).getSegments()) {
            lucene.append("/cm:").append(ISO9075.encode(segment));
        }
        lucene.append("/*\"");
        Session current = getCurrentSession();
        // The first two characters of the category type id are dropped to name the type in FROM;
        // the search string is bound as a parameter so quotes in it are escaped.
        QueryStatement statement = current.createQueryStatement("SELECT cmis:objectId, cmis:name FROM "
                + ContentModel.TYPE_CATEGORY.substring(2) + " WHERE CONTAINS(?)");
        statement.setString(1, lucene.toString());
        // Each row's id and name make a Category.
        return new ItemPageIterator<QueryResult, Category>(statement.query(false, getDefaultOperationContext(current)),
                Category::new);
    }

    /**
     * Base type ids as used in queries.
     */
    protected interface BaseTypeIds {
        String DOCUMENT = ContentModel.TYPE_DOCUMENT;
        String FOLDER = ContentModel.TYPE_FOLDER;
        String ITEM = ContentModel.TYPE_ITEM;
    }

    /**
     * A content stream as data source, for merging content of one document into another.
     */
    protected static class ContentDataSource implements DataSource {
        /**
         * May be null for a document without content.
         */
        private final ContentStream content;
        private final String name;

        protected ContentDataSource(ContentStream content, String name) {
            this.content = content;
            this.name = name;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Null content reads as an empty stream, so merging a document without content uploads
            // empty content.
            return content == null ? IOUtils.toInputStream("", "UTF-8") : content.getStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Read only: writing is refused.
            throw new IOException("read only");
        }

        @Override
        public String getContentType() {
            // A null type leaves the MIME choice to createContentStream, which then goes by the
            // name.
            return content == null ? null : content.getMimeType();
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
