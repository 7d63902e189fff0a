/*
 * Connects the desktop client to the repository's REST web scripts and to the Share web client.
 * Browser actions (open, edit, permissions, workflows, site pages, search, tasks) build a URL from
 * shareURL and hand it to desktopService, while data calls (people, groups, sites, tasks, tags,
 * mime types, thumbnails, actions, activities, preferences) go through restTemplate with the
 * authentication ticket bound as the alf_ticket URI variable. Favorites and markings are held in
 * memory and mirrored into the current user's stored preferences; an online ConnectionEvent
 * reloads both, and the preference-based methods need a connected user because they read the user
 * name from the connection state. decorate adds the cached favorite flag and markings to each
 * reference the superclass decorates, and ActivityEvents become activity posts only while
 * activities are enabled.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.events.ActivityEvent;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.exceptions.ServiceException;
import at.faw.alfresco.ezuno.application.ui.provider.LabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.PersonLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.common.serialize.ObjectMapperSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.remote.Action;
import at.faw.alfresco.ezuno.model.remote.Activity;
import at.faw.alfresco.ezuno.model.remote.ActivityTypes;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.GroupMember;
import at.faw.alfresco.ezuno.model.remote.GroupMembers;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.Links;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.Markings;
import at.faw.alfresco.ezuno.model.remote.MimeTypes;
import at.faw.alfresco.ezuno.model.remote.ModuleInfo;
import at.faw.alfresco.ezuno.model.remote.NodeRef;
import at.faw.alfresco.ezuno.model.remote.People;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.PersonCapabilities;
import at.faw.alfresco.ezuno.model.remote.RelationshipDirection;
import at.faw.alfresco.ezuno.model.remote.Site;
import at.faw.alfresco.ezuno.model.remote.SiteMember;
import at.faw.alfresco.ezuno.model.remote.SiteReference;
import at.faw.alfresco.ezuno.model.remote.TagScope;
import at.faw.alfresco.ezuno.model.remote.Task;
import at.faw.alfresco.ezuno.model.remote.TaskQuery;
import at.faw.alfresco.ezuno.model.remote.Tasks;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.model.remote.UserActivity;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchDepth;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.model.template.ElementReferenceTemplate;
import at.faw.alfresco.ezuno.model.template.FileTemplate;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateComparator;
import at.faw.alfresco.ezuno.model.template.TemplateQuery;
import at.faw.alfresco.ezuno.model.template.TemplateScope;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.chemistry.opencmis.commons.impl.UrlBuilder;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Service to access a managed remote repository.
 * 
 */
public class AlfrescoShareRemoteServiceImpl extends RepositoryServiceImpl implements RemoteService {
    private static final Logger logger = LoggerFactory.getLogger(AlfrescoShareRemoteServiceImpl.class);
    
    /**
     * Query parameter name for the authentication ticket; getThumbnailURL adds it through
     * UrlBuilder, while the other REST calls write the same name literally into their URL
     * templates and bind the ticket as a URI variable.
     */
    public static final String PARAM_ALF_TICKET = "alf_ticket";
    /**
     * Segment that marks a site's document library inside a repository path; getSitePath,
     * isSitePath and getPathURL split paths at it, so /Sites/a/documentLibrary/x is treated as x
     * inside site a.
     */
    public static final String SHARE_DOCLIB_PATH_SEG = "documentLibrary";
    /**
     * Expected first segment of every site path; getSiteName reads the segment right after it as
     * the site short name.
     */
    public static final String SHARE_SITES_PATH_SEG = "Sites";
    /**
     * Page names placed after /page or /page/site/<site> when getFormURL, getStartWorkflowURL and
     * openWorkflow build browser URLs.
     */
    public static final String FORM_EDIT_METADATA = "edit-metadata";
    public static final String FORM_DOCUMENT_DETAILS = "document-details";
    public static final String FORM_FOLDER_DETAILS = "folder-details";
    public static final String FORM_WORKFLOW_DETAILS = "workflow-details";
    public static final String FORM_START_WORKFLOW = "start-workflow";
    public static final String FORM_MANAGE_PERMISSIONS = "manage-permissions";
    public static final String FORM_FOLDER_RULES = "folder-rules";
    
    /**
     * Passed as the second argument of the link.name message when createLink names a new link
     * item.
     */
    public static final String LINK_NODE_EXTENSION = ".url";
    
    // >> injected
    private DesktopService desktopService;
    /**
     * Base of every browser URL built here; each builder starts from it and appends page, site and
     * form segments.
     */
    private String shareURL;
    /**
     * Carries every REST call in this class; the ticket and other values are bound as URI template
     * variables rather than concatenated into the URL.
     */
    private RestTemplate restTemplate;
    /**
     * Cached mime type table; filled by the first getMimeTypes call and replaced only when reload
     * is requested.
     */
    private MimeTypes mimeTypes;
    /**
     * Master switch checked by both createActivity methods; while false no activity is posted at
     * all.
     */
    private boolean activitiesEnabled;
    /**
     * While false, download and preview activities are dropped in createActivity, and all other
     * activity types still post.
     */
    private boolean accessActivitiesEnabled;
    /**
     * In-memory copy of the user's favorites per type. getFavorites(type, ...) returns Guava's
     * live view of one bucket, so adding to or removing from that set edits this map directly,
     * which addFavorite and removeShareFavorite rely on. Methods that touch it are synchronized on
     * this instance.
     */
    private SetMultimap<FavoriteType, Favorite> favorites;
    /**
     * Per user name, whether that user is an administrator; an entry expires ten minutes after it
     * was written, after which isAdministrator asks the repository again.
     */
    private Cache<String, Boolean> admins;
    /**
     * Module info loaded once by getModule and then kept; a failed load leaves an empty ModuleInfo
     * here, so the module is not requested again.
     */
    private ModuleInfo module;
    /**
     * Template search results per query; lookup depends on TemplateQuery's equals and hashCode,
     * and an entry is reused only when the query asks for caching.
     */
    private Map<TemplateQuery, List<Template>> templatesMap = new HashMap<>();
    /**
     * Label provider built with this service, so person labels are resolved through this instance.
     */
    private PersonLabelProvider personLabelProvider = new PersonLabelProvider(this);
    /**
     * Kept here as well as handed to the superclass because createLink reads the link.name message
     * from it directly.
     */
    private MessageSourceAccessor messageSourceAccessor;
    /**
     * Builds the JSON body of copyReference and reads and writes the markings definition list;
     * configured once in the constructor.
     */
    private ObjectMapper mapper = new ObjectMapper();
    
    // >> markings
    private Markings markings;
    
    /**
     * Default constructor
     */
    public AlfrescoShareRemoteServiceImpl() {
        // Apply the shared serializer settings before the mapper is used for markings JSON.
        ObjectMapperSupport.init(mapper);
        // Set semantics per key: putting a favorite equal to one already stored under the same
        // type keeps a single entry.
        favorites = HashMultimap.create();
        // Entries expire ten minutes after being written, so an administrator flag is never older
        // than that.
        admins = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
    }
    
    /**
     * Must be set before any marking method or an online ConnectionEvent runs, since those call
     * into the markings object.
     */
    @Required
    public void setMarkings(Markings markings) {
        this.markings = markings;
    }
    
    /**
     * Stores the accessor locally and also passes it on to the superclass, so both this class and
     * the superclass use the same messages.
     */
    @Override
    public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
        super.setMessageSourceAccessor(messageSourceAccessor);
    }
    
    /**
     * @param activitiesEnabled the activitiesEnabled to set
     */
    public void setActivitiesEnabled(boolean activitiesEnabled) {
        this.activitiesEnabled = activitiesEnabled;
    }
    
    /**
     * @return the activitiesEnabled
     */
    public boolean isActivitiesEnabled() {
        return activitiesEnabled;
    }
    
    /**
     * @param accessActivitiesEnabled the accessActivitiesEnabled to set
     */
    public void setAccessActivitiesEnabled(boolean accessActivitiesEnabled) {
        this.accessActivitiesEnabled = accessActivitiesEnabled;
    }
    
    /**
     * @return the accessActivitiesEnabled
     */
    public boolean isAccessActivitiesEnabled() {
        return accessActivitiesEnabled;
    }
    
    /**
     * @param restTemplate the restTemplate to set
     */
    @Required
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    /**
     * @param desktopService the desktopService to set
     */
    @Required
    public void setDesktopService(DesktopService desktopService) {
        this.desktopService = desktopService;
    }
    
    /**
     * @return the desktopService
     */
    protected DesktopService getDesktopService() {
        return desktopService;
    }
    
    /**
     * @param shareURL the shareURL to set
     */
    @Required
    public void setShareURL(String shareURL) {
        this.shareURL = shareURL;
    }
    
    /**
     * @return the shareURL
     */
    protected String getShareURL() {
        return shareURL;
    }
    
    /**
     * Builds <shareURL>/page/site/<siteName>/<page> plus query parameters; for example site abc
     * with page calendar gives .../page/site/abc/calendar. openSitePage is its only caller shown
     * here.
     */
    protected String getSitePageURL(String siteName, String page, Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("site");
        builder.pathSegment(siteName);
        builder.pathSegment(page);
        
        addParameters(builder, parameters);
        
        return builder.build().toUriString();
    }
    
    /**
     * Helper method. Tries to build the complete share meta data URL.
     * 
     * @param action the action
     * @param reference the element reference
     * @param parameters any parameters
     * @return the complete url
     */
    protected String getFormURL(String action, ElementReference reference, Map<String, String> parameters) {
        // No reference means no URL; callers such as open and edit then skip opening the browser.
        if (reference == null) {
            return null;
        }
        
        // Folders are placed by their own path, because that path decides which site the form
        // belongs to.
        if (reference instanceof FolderReference) {
            ObjectPath path = getPath(reference);
            return getFormURL(action, path, reference, parameters);
        } else {
            // A link is replaced by its destination so the form opens for the linked node and its
            // parent; lookup is strict, so a missing destination raises instead of yielding null.
            if (Links.isLink(reference)) {
                reference = lookup(Links.getDestination(reference));
            }
            
            // Documents are placed by their parent folder's path; a reference without a parent
            // gives null and no browser is opened.
            FolderReference parent = getParent(reference);
            if (parent != null) {
                // Prefer the path already on the parent and only ask the repository when it is
                // missing.
                ObjectPath path = parent.getPath();
                if (path == null) {
                    path = getPath(parent);
                }
                return getFormURL(action, path, reference, parameters);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Helper method. Tries to build the complete share meta data URL.
     * 
     * @param action the action
     * @param path the path
     * @param reference the element reference
     * @param parameters any parameters
     * @return the complete url
     */
    protected String getFormURL(String action, ObjectPath path, ElementReference reference, Map<String, String> parameters) {
        // A null reference gives null before any path or node ref work is done.
        if (reference == null) {
            return null;
        }
        
        // A site name routes the form to .../page/site/<site>/<action>; without one the global
        // .../page/<action> is used. Both forms carry the node ref as the nodeRef query parameter.
        String siteName = getSiteName(path);
        if (siteName != null) {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
            builder.pathSegment("page");
            builder.pathSegment("site");
            builder.pathSegment(siteName);
            builder.pathSegment(action);
            
            // Copy into a fresh map so adding nodeRef never changes the caller's map; a null map
            // yields only the nodeRef parameter.
            parameters = createParameters(parameters);
            // load is true so a checked-out original is reloaded and its current node ref goes
            // into the URL.
            NodeRef nodeRef = getNodeRef(reference, true);
            parameters.put("nodeRef", nodeRef.toString());
            
            addParameters(builder, parameters);
            
            return builder.build().toUriString();
        } else {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
            builder.pathSegment("page");
            builder.pathSegment(action);
            
            parameters = createParameters(parameters);
            // Same node ref handling as the site branch, so global and site forms identify the
            // node the same way.
            NodeRef nodeRef = getNodeRef(reference, true);
            parameters.put("nodeRef", nodeRef.toString());
            
            addParameters(builder, parameters);
            
            return builder.build().toUriString();
        }
    }
    
    /**
     * Example: /Sites/marketing/documentLibrary/x gives marketing, while /Sites alone, a path not
     * starting with Sites, or a null path give null.
     */
    @Override
    public String getSiteName(ObjectPath path) {
        if (path != null
                && path.hasSegment(SHARE_SITES_PATH_SEG, 0)
                && path.getSegmentCount() > 1) {
            return path.getSegment(1);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the part after documentLibrary, so /Sites/a/documentLibrary/x/y yields the segments
     * x and y; paths without that segment give null. The path must not be null.
     */
    @Override
    public ObjectPath getSitePath(ObjectPath path) {
        if (!path.hasSegment(SHARE_DOCLIB_PATH_SEG)) {
            return null;
        }
        
        path = path.pathAfter(SHARE_DOCLIB_PATH_SEG);
        return path;
    }
    
    /**
     * True for any path containing documentLibrary at any position, not only inside /Sites.
     */
    @Override
    public boolean isSitePath(ObjectPath path) {
        return path.hasSegment(SHARE_DOCLIB_PATH_SEG);
    }
    
    /**
     * Helper method to add query parameters.
     * 
     * @param builder the URI builder
     * @param parameters the parameters
     */
    protected void addParameters(UriComponentsBuilder builder, Map<String, String> parameters) {
        // Null or empty maps add nothing; each entry becomes one query parameter in the map's
        // iteration order, which for the HashMaps built here is unspecified.
        if (MapUtils.isNotEmpty(parameters)) {
            for (Entry<String, String> parameter : parameters.entrySet()) {
                builder.queryParam(parameter.getKey(), parameter.getValue());
            }
        }
    }
    
    /**
     * Helper method. Tries to build the complete share site document library URL.
     * 
     * @param path the document library path
     * @param parameters any parameters
     * @return the complete url
     */
    protected String getPathURL(ObjectPath path, Map<String, String> parameters) {
        // A null path gives null, so getOpenURL returns null for sites or folders without a path.
        if (path == null) {
            return null;
        }
        
        String siteName = getSiteName(path);
        // Site paths open the site's document library; anything else opens the repository browser
        // page with the full path as filter.
        if (siteName != null && path.getSegmentCount() > 1) {
            // A bare site path such as /Sites/a has no documentLibrary segment at index 2, so it
            // is appended to give pathAfter something to split at.
            if (!path.hasSegment(SHARE_DOCLIB_PATH_SEG, 2)) {
                path.append(SHARE_DOCLIB_PATH_SEG);
            }
            ObjectPath siteSubPath = path.pathAfter(SHARE_DOCLIB_PATH_SEG);
            
            // The sub path is URL-encoded into the fragment after filter=path%7C, the encoded form
            // of a vertical bar; null from the encoder makes the whole result null.
            String encodedPath = StringUtil.encodeURLSafe(siteSubPath.toPathString());
            if (encodedPath == null) {
                return null;
            }
            
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
            builder.pathSegment("page");
            builder.pathSegment("site");
            builder.pathSegment(siteName);
            builder.pathSegment("documentlibrary");
            builder.fragment("filter=path%7C" + encodedPath);
            addParameters(builder, parameters);
            
            return builder.build().toUriString();
        } else {
            // Outside sites the whole repository path is encoded, e.g. /Company Home/x ends up in
            // the repository page's filter fragment.
            String encodedPath = StringUtil.encodeURLSafe(path.toPathString());
            if (encodedPath == null) {
                return null;
            }
            
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
            builder.pathSegment("page");
            builder.pathSegment("repository");
            builder.fragment("filter=path%7C" + encodedPath);
            addParameters(builder, parameters);
            
            return builder.build().toUriString();
        }
    }
    
    /**
     * Helper method. Gets the search URL.
     * 
     * @param searchText the search text
     * @return the complete url
     */
    protected String getSearchURL(String searchText) {
        // The search text is bound to the {searchTerm} variable in the fragment, so the builder
        // substitutes it when the URL is built rather than it being concatenated in.
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("dp");
        builder.pathSegment("ws");
        builder.pathSegment("faceted-search");
        builder.fragment("searchTerm={searchTerm}");
        builder.uriVariables(Map.of("searchTerm", searchText));
        
        return builder.build().toUriString();
    }
    
    /**
     * Helper method. Gets the advanced search URL.
     * 
     * @param parameters the search parameters
     * @return the complete url
     */
    protected String getAdvancedSearchURL(Map<String, String> parameters) {
        // Parameters are passed through unchanged as query parameters of the advanced search page.
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("advsearch");
        
        addParameters(builder, parameters);
        
        return builder.build().toUriString();
    }
    
    /**
     * With load set, a reference whose node ref is stale or not in node ref form is reloaded by
     * identity; if the reload finds nothing the original reference is used as is.
     */
    @Override
    public NodeRef getNodeRef(ElementReference reference, boolean load) {
        if (load && needsNewNodeRef(reference)) {
            ElementReference loaded = getElementById(reference.getIdentity(), true);
            if (loaded != null) {
                reference = loaded;
            }
        }
        
        String nodeRef = reference.getNodeRef();
        // A stored node ref in valid form wins; otherwise the identity's id part is parsed, which
        // can yield null for ids that are not node refs.
        if (NodeRef.isNodeRef(nodeRef)) {
            return new NodeRef(nodeRef);
        }
        
        return convertToNodeRef(reference.getIdentity());
    }
    
    /**
     * True for checked-out originals but not their working copies, and for references whose stored
     * node ref is not in node ref form.
     */
    protected boolean needsNewNodeRef(ElementReference reference) {
        // checked out originals are reloaded to get a current node ref
        if (reference instanceof DocumentReference) {
            DocumentReference documentReference = (DocumentReference) reference;
            if (documentReference.isCheckedOut() && !documentReference.isPrivateWorkingCopy()) {
                return true;
            }
        }
        
        String nodeRef = reference.getNodeRef();
        return !NodeRef.isNodeRef(nodeRef);
    }
    
    /**
     * Converts the repository id as given as a {@link Identity} into a {@link NodeRef} in case the identity is a node ref already.
     * 
     * @param identity the {@link Identity}, may be <code>null</code>
     * @return a {@link NodeRef}, or <code>null</code>
     */
    protected NodeRef convertToNodeRef(Identity identity) {
        // A null identity gives null instead of failing, so callers must expect null.
        if (identity == null) {
            return null;
        }
        
        String id = identity.getIdPart();
        return NodeRef.parseNodeRef(id);
    }
    
    /**
     * Strict lookup: a null node ref throws ServiceException and not-found, permission and other
     * errors propagate to the caller.
     */
    @Override
    public ElementReference lookup(NodeRef nodeRef) {
        return findReferenceByNodeRef(nodeRef, false);
    }

    /**
     * Silent lookup: a null node ref or any load failure is logged and returns null.
     */
    @Override
    public ElementReference exists(NodeRef nodeRef) {
        return findReferenceByNodeRef(nodeRef, true);
    }

    /**
     * Same silent behaviour as exists; copyReference relies on it to drop results that cannot be
     * loaded.
     */
    @Override
    public ElementReference getElementReference(NodeRef nodeRef) {
        return findReferenceByNodeRef(nodeRef, true);
    }
    
    /**
     * Factory for the mutable map URL builders fill; each call returns a new map.
     */
    protected Map<String, String> createParameters() {
        return new HashMap<>();
    }
    
    /**
     * Starts from a fresh map and copies the given entries, so later put calls never touch the
     * caller's map.
     */
    protected Map<String, String> createParameters(Map<String, String> parameters) {
        Map<String, String> map = createParameters();
        if (parameters != null) {
            map.putAll(parameters);
        }
        return map;
    }

    /**
     * Opens the start-workflow page when a URL could be built.
     */
    @Override
    public void startWorkflow(List<ElementReference> references, Map<String, String> parameters) {
        String url = getStartWorkflowURL(references, parameters);
        if (url != null) {
            desktopService.openBrowser(url);
        }
    }
 
    protected String getStartWorkflowURL(List<ElementReference> references, Map<String, String> parameters) {
        // Null is treated as an empty list, which yields the global start-workflow page with an
        // empty selectedItems value.
        references = references == null ? Collections.emptyList() : references;
        List<String> selectedNodeRefs = new ArrayList<>();
        String siteName = null;
        
        if (!references.isEmpty()) {
            Iterator<ElementReference> iter = references.iterator();
            // Only the first reference's path decides the site; later references just add their
            // node refs, e.g. three documents give selectedItems=ref1,ref2,ref3 under the first
            // one's site.
            ElementReference primaryReference = iter.next();
            ObjectPath path = getPath(primaryReference);
            
            // References whose node ref cannot be derived are left out of selectedItems instead of
            // failing.
            NodeRef nodeRef = getNodeRef(primaryReference, true);
            if (nodeRef != null) {
                selectedNodeRefs.add(nodeRef.toString());
            }
            
            while (iter.hasNext()) {
                nodeRef = getNodeRef(iter.next(), true);
                if (nodeRef != null) {
                    selectedNodeRefs.add(nodeRef.toString());
                }
            }
            
            siteName = getSiteName(path);
        }
        
        // Comma-joined list of all collected node refs; empty when none were found.
        String selectedItems = StringUtils.join(selectedNodeRefs, ",");
        if (siteName != null) {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
            builder.pathSegment("page");
            builder.pathSegment("site");
            builder.pathSegment(siteName);
            builder.pathSegment(FORM_START_WORKFLOW);

            parameters = createParameters(parameters);
            parameters.put("selectedItems", selectedItems);

            addParameters(builder, parameters);
            
            return builder.build().toUriString();
        } else {
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
            builder.pathSegment("page");
            builder.pathSegment(FORM_START_WORKFLOW);

            parameters = createParameters(parameters);
            parameters.put("selectedItems", selectedItems);
            
            addParameters(builder, parameters);
            
            return builder.build().toUriString();
        }
    }
 
    /**
     * Opens .../page/workflow-details with the extra parameters; workflowId is put last, so it
     * replaces any workflowId the caller passed.
     */
    @Override
    public void openWorkflow(String workflowId, Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment(FORM_WORKFLOW_DETAILS);
        
        parameters = createParameters(parameters);
        parameters.put("workflowId", workflowId);
 
        addParameters(builder, parameters);
        
        String url = builder.build().toUriString();
        desktopService.openBrowser(url);
    }

    /**
     * Sites open at their document library path, folders at their path (or their details form when
     * no path is known), and anything else at the document-details form.
     */
    @Override
    public String getOpenURL(ElementReference reference, Map<String, String> parameters) {
        if (reference instanceof SiteReference) {
            ObjectPath path = ((SiteReference) reference).getDocumentLibraryPath();
            return getPathURL(path, parameters);
        } else if (reference instanceof FolderReference) {
            ObjectPath path = getPath(reference);
            if (path == null) {
                return getFormURL(FORM_FOLDER_DETAILS, reference, parameters);
            } else {
                return getPathURL(path, parameters);
            }
        } else {
            return getFormURL(FORM_DOCUMENT_DETAILS, reference, parameters);
        }
    }

    /**
     * Opens the browser only when getOpenURL produced a URL; null results are ignored silently.
     */
    @Override
    public void open(ElementReference reference, Map<String, String> parameters) {
        String url = getOpenURL(reference, parameters);
        if (url != null) {
            desktopService.openBrowser(url);
        }
    }
    
    /**
     * Resolves the edit-metadata form for the reference through getFormURL, so links are followed
     * to their destination first.
     */
    @Override
    public String getMetaDataURL(ElementReference reference, Map<String, String> parameters) {
        return getFormURL(FORM_EDIT_METADATA, reference, parameters);
    }
    
    /**
     * Opens the metadata editor when a URL could be built; otherwise does nothing.
     */
    @Override
    public void edit(ElementReference reference, Map<String, String> parameters) {
        String url = getMetaDataURL(reference, parameters);
        if (url != null) {
            desktopService.openBrowser(url);
        }
    }
    
    // * Folder Rules
    
    @Override
    public void editRules(FolderReference reference, Map<String, String> parameters) {
        // Folder rules use the same form resolution as other forms, so the rules page is
        // site-scoped when the folder lies in a site.
        String url = getFormURL(FORM_FOLDER_RULES, reference, parameters);
        if (url != null) {
            desktopService.openBrowser(url);
        }
    }
    
    // * Permissions
    
    @Override
    public void editPermissions(ElementReference reference, Map<String, String> parameters) {
        // Permissions form for any reference kind; documents are placed by their parent folder's
        // site.
        String url = getFormURL(FORM_MANAGE_PERMISSIONS, reference, parameters);
        if (url != null) {
            desktopService.openBrowser(url);
        }
    }
    
    /**
     * Opens the bare Share base URL with only the given query parameters.
     */
    @Override
    public void openDashboard(Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        addParameters(builder, parameters);
        desktopService.openBrowser(builder.build().toUriString());
    }
    
    /**
     * Maps each SitePage value to the Share page name for that site and opens it; each branch
     * returns after opening.
     */
    @Override
    public void openSitePage(String siteName, SitePage page, Map<String, String> parameters) {
        // Copy the map, or start a small empty one, so the default wiki title below never leaks
        // into the caller's map.
        parameters = parameters == null ? new HashMap<>(3) : new HashMap<>(parameters);
        
        // * Document Library
        if (SitePage.DOCLIB == page) {
            String url = getSitePageURL(siteName, "documentlibrary", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Dashboard
        if (SitePage.DASHBOARD == page) {
            String url = getSitePageURL(siteName, "dashboard", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Wiki
        if (SitePage.WIKI == page) {
            // The wiki page needs a title; Main_Page is used unless the caller supplied one.
            if (!parameters.containsKey("title")) {
                parameters.put("title", "Main_Page");
            }
            
            String url = getSitePageURL(siteName, "wiki-page", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Calendar
        if (SitePage.CALENDAR == page) {
            String url = getSitePageURL(siteName, "calendar", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Blog
        if (SitePage.BLOG == page) {
            String url = getSitePageURL(siteName, "blog-postlist", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Discussions
        if (SitePage.DISCUSSIONS == page) {
            String url = getSitePageURL(siteName, "discussions-topiclist", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Data Lists
        if (SitePage.DATALISTS == page) {
            String url = getSitePageURL(siteName, "data-lists", parameters);
            desktopService.openBrowser(url);
            return;
        }

        // * Links
        if (SitePage.LINKS == page) {
            String url = getSitePageURL(siteName, "links", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Members
        if (SitePage.MEMBERS == page) {
            String url = getSitePageURL(siteName, "site-members", parameters);
            desktopService.openBrowser(url);
            return;
        }
        
        // * Customize
        if (SitePage.CUSTOMIZE == page) {
            // Customise page; if no branch matches, including a null page, the method returns
            // without opening a browser.
            String url = getSitePageURL(siteName, "customise-site", parameters);
            desktopService.openBrowser(url);
            return;
        }
    }
    
    /**
     * Opens the faceted search page with the text placed in the URL fragment.
     */
    @Override
    public void openSearch(String searchText) {
        String url = getSearchURL(searchText);
        desktopService.openBrowser(url);
    }
    
    /**
     * Opens the advanced search page with the given parameters.
     */
    @Override
    public void openAdvancedSearch(Map<String, String> parameters) {
        String url = getAdvancedSearchURL(parameters);
        desktopService.openBrowser(url);
    }
    
    /**
     * Builds .../page/user/<current user name>/profile; needs a connected user because the name
     * comes from the connection state.
     */
    @Override
    public void openProfile(Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("user");
        builder.pathSegment(getConnectionState().getUser().getUserName());
        builder.pathSegment("profile");
        addParameters(builder, parameters);
        desktopService.openBrowser(builder.build().toUriString());
    }
    
    /**
     * Same construction as openProfile but ends in user-trashcan, the current user's deleted items
     * page.
     */
    @Override
    public void openTrash(Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("user");
        builder.pathSegment(getConnectionState().getUser().getUserName());
        builder.pathSegment("user-trashcan");
        addParameters(builder, parameters);
        desktopService.openBrowser(builder.build().toUriString());
    }
    
    @Override
    public RestOperations getRestOperations() {
        return restTemplate;
    }

    /**
     * Sends the command with a GET to the module's command web script; the response body is read
     * as a string and discarded.
     */
    @Override
    public void sendCommand(CommandDescriptor descriptor) {
        String url = getRepositoryUrl("/service/faw/ezuno/command?alf_ticket={ticket}&command={command}&recipient={recipient}");

        Map<String, String> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("command", StringUtil.encodeURLSafe(descriptor.getCommand())); // CommandWebscript decodes it once more
        vars.put("recipient", descriptor.getRecipient());
        
        restTemplate.getForObject(url, String.class, vars);
    }

    /**
     * Wraps the command text in a descriptor with the given recipient and sends it the same way.
     */
    @Override
    public void sendCommand(String recipient, String command) {
        CommandDescriptor descriptor = new CommandDescriptor(command);
        descriptor.setRecipient(recipient);
        sendCommand(descriptor);
    }

    /**
     * Builds the URL without calling it: <repository
     * url>/service/api/node/<storeType>/<storeId>/<nodeId>/content/thumbnails/<name> plus ticket,
     * c and ph parameters. The stored node ref is used without reloading.
     */
    @Override
    public String getThumbnailURL(ElementReference reference, String thumbnail, boolean force, boolean placeholder) {
        NodeRef nodeRef = getNodeRef(reference, false);
        
        UrlBuilder url = new UrlBuilder(getSettingValue("setting.repository.url"));
        url.addPath("service/api/node");
        url.addPathSegment(nodeRef.getStoreType());
        url.addPathSegment(nodeRef.getStoreId());
        url.addPathSegment(nodeRef.getNodeId());
        url.addPath("content/thumbnails");
        url.addPathSegment(thumbnail);
        
        String ticket = getAuthenticationProvider().getTicket();
        url.addParameter(PARAM_ALF_TICKET, ticket);
        // force chooses c=force over c=queue, and placeholder chooses ph=true over ph=false.
        url.addParameter("c", force ? "force" : "queue");
        url.addParameter("ph", placeholder ? "true" : "false");
        
        return url.toString();
    }
    
    /**
     * The response elements are read in order and each element's text becomes one name; a null
     * response gives an empty array.
     */
    @Override
    public String[] getThumbnailDefinitions(ElementReference reference) {
        NodeRef nodeRef = getNodeRef(reference, false);
        
        String url = getRepositoryUrl("/service/api/node/{store_type}/{store_id}/{id}/content/thumbnaildefinitions?alf_ticket={ticket}");
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("store_type", nodeRef.getStoreType());
        vars.put("store_id", nodeRef.getStoreId());
        vars.put("id", nodeRef.getNodeId());
        
        List<String> definitions = new ArrayList<>();
        JsonNode node = restTemplate.getForObject(url, JsonNode.class, vars);
        
        if (node != null) {
            Iterator<JsonNode> iter = node.iterator();
            while (iter.hasNext()) {
                definitions.add(iter.next().asText());
            }
        }
        
        return definitions.toArray(new String[definitions.size()]);
    }
    
    /**
     * Reloads the target and every source for current node refs, posts the sources as a nodeRefs
     * array to the target folder's copy-to action, and resolves each returned nodeRef.
     */
    @Override
    public List<ElementReference> copyReference(FolderReference target, ProgressMonitor monitor, ElementReference... references) {
        NodeRef targetNodeRef = getNodeRef(target, true);
        
        String url = getRepositoryUrl("/service/slingshot/doclib/action/copy-to/node/{store_type}/{store_id}/{id}?alf_ticket={ticket}");
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("store_type", targetNodeRef.getStoreType());
        vars.put("store_id", targetNodeRef.getStoreId());
        vars.put("id", targetNodeRef.getNodeId());
        
        ObjectNode request = mapper.createObjectNode();
        ArrayNode nodeRefs = mapper.createArrayNode();
        for (ElementReference reference : references) {
            // A source whose node ref cannot be derived makes toString fail, so every reference
            // must resolve to a node ref.
            nodeRefs.add(getNodeRef(reference, true).toString());
        }
        request.set("nodeRefs", nodeRefs);
        
        List<ElementReference> results = new ArrayList<>();
        JsonNode response = restTemplate.postForObject(url, request, JsonNode.class, vars);
        
        if (response != null) {
            // Each result's nodeRef is resolved silently, so results that cannot be loaded are
            // dropped rather than failing the copy.
            Iterator<JsonNode> resultIter = response.get("results").elements();
            while (resultIter.hasNext()) {
                JsonNode result = resultIter.next();
                String nodeRef = result.get("nodeRef").asText();
                
                ElementReference reference = getElementReference(new NodeRef(nodeRef));
                if (reference != null) {
                    results.add(reference);
                }
            }
        }
        
        return results;
    }
    
    /**
     * A null filter is sent as an empty string.
     */
    @Override
    public People getPeople(String filter) {
        String url = getRepositoryUrl("/service/api/people?alf_ticket={ticket}&filter={filter}");

        Map<String, String> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("filter", StringUtils.defaultString(filter));
        
        return restTemplate.getForObject(url, People.class, vars);
    }

    /**
     * Loads the person with groups=true; any failure, including an HTTP error, is logged at debug
     * level and mapped to null, which isAdministrator treats as unknown.
     */
    @Override
    public Person getPerson(User user) {
        if (user == null) {
            return null;
        }
        
        String url = getRepositoryUrl("/service/api/people/{user}?groups={groups}&alf_ticket={ticket}");

        Map<String, String> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        vars.put("groups", Boolean.toString(true));
        
        try {
            return restTemplate.getForObject(url, Person.class, vars);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Person {} not found, caused by: {}", user.getUserName(), e.getMessage());
            }
            return null;
        }
    }
    
    @Override
    public LabelProvider<String> getPersonLabelProvider() {
        return personLabelProvider;
    }

    /**
     * Shortcut for the first page of up to 250 user members with no name or role filter.
     */
    @Override
    public List<SiteMember> getMembers(String siteName) {
        return getMembers(siteName, null, null, null, 250, 0);
    }

    /**
     * Blank name and role filters are sent as empty strings and a null authority type as USER; the
     * returned list is fixed-size and backed by the response array.
     */
    @Override
    public List<SiteMember> getMembers(String siteName, String nameFilter, String roleFilter, String authorityType, int pageSize, int position) {
        String url = getRepositoryUrl("service/api/sites/{siteName}/memberships?nf={nameFilter}&rf={roleFilter}&authorityType={authorityType}&size={pageSize}&pos={position}&alf_ticket={ticket}");
        
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("siteName", siteName);
        vars.put("nameFilter", StringUtils.trimToEmpty(nameFilter));
        vars.put("roleFilter", StringUtils.trimToEmpty(roleFilter));
        vars.put("authorityType", authorityType == null ? "USER" : authorityType);
        vars.put("pageSize", Integer.toString(pageSize));
        vars.put("position", Integer.toString(position));
        
        SiteMember[] members = restTemplate.getForObject(url, SiteMember[].class, vars);
        return Arrays.asList(members);
    }
    
    /**
     * Tries the module's count endpoint first; if that call fails in any way it counts by
     * collecting members to maxDepth 5 instead. -1 means the chosen path produced no result.
     */
    @Override
    public int countGroupMembers(String groupName, String authorityType, boolean recursive) {
        try {
            return doCountGroupMembers(groupName, authorityType, recursive);
        } catch (Exception e) {
            logger.warn("Error calling members count caused by \"{}\", falling back to member iteration, this will decrease performance", e.getMessage());
            
            GroupMember[] members = getGroupMembers(groupName, authorityType, 5);
            return members == null ? -1 : members.length;
        }
    }
    
    /**
     * The group name gets a GROUP_ prefix when missing, e.g. sales becomes GROUP_sales, and
     * immediate is the inverse of recursive. A missing count field reads as 0, a null body as -1.
     */
    protected int doCountGroupMembers(String groupName, String authorityType, boolean recursive) {
        String url = getRepositoryUrl("service/faw/ezuno/members/{groupName}?authorityType={authorityType}&immediate={immediate}&alf_ticket={ticket}");
        
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("groupName", StringUtils.prependIfMissing(groupName, "GROUP_"));
        vars.put("authorityType", authorityType);
        vars.put("immediate", String.valueOf(!recursive));
        
        JsonNode object = restTemplate.getForObject(url, JsonNode.class, vars);
        return object == null ? -1 : object.path("count").asInt();
    }
    
    /**
     * Collects into a LinkedHashSet, keeping first-seen order and dropping members reached through
     * several groups; null only when the top-level lookup returned null.
     */
    @Override
    public GroupMember[] getGroupMembers(String groupName, String authorityType, int depth) {
        Set<GroupMember> members = new LinkedHashSet<>();
        
        boolean found = addGroupMembers(members, groupName, authorityType, depth, 0);
        return found ? members.toArray(new GroupMember[members.size()]) : null;
    }
    
    /**
     * A call at depth d lists the group's children and descends into child groups while maxDepth >
     * d; with maxDepth 0 only direct children are read, and a negative maxDepth has no limit.
     */
    protected boolean addGroupMembers(Set<GroupMember> members, String groupName, String authorityType, int maxDepth, int depth) {
        GroupMember[] children = getGroupMembers(groupName);
        
        if (children == null) {
            return false;
        }

        for (GroupMember child : children) {
            // A member already in the set is neither added again nor descended into.
            if (!members.contains(child)) {
                // A null authorityType accepts every member; filtered-out groups are still
                // descended into, so users nested inside them are found.
                if (authorityType == null || Objects.equals(authorityType, child.getAuthorityType())) {
                    members.add(child);
                }
                
                if (maxDepth < 0 || maxDepth > depth) {
                    if (child.isGroup()) {
                        addGroupMembers(members, child.getShortName(), authorityType, maxDepth, depth + 1);
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * HTTP client errors, 404 included, are logged and turned into an empty array, as is a null
     * body; other exceptions propagate.
     */
    protected GroupMember[] getGroupMembers(String groupName) {
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("shortName", groupName);
        
        try {
            String url = getRepositoryUrl("/service/api/groups/{shortName}/children?alf_ticket={ticket}");
            GroupMembers groupMembers = restTemplate.getForObject(url, GroupMembers.class, vars);
            return groupMembers == null ? new GroupMember[0] : groupMembers.getData();
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                logger.warn("Group {} does not exist", groupName);
            } else {
                logger.error("Error loading group {} caused by {}", groupName, e.getMessage());
            }
            return new GroupMember[0];
        }
    }

    /**
     * Loads the table on first use or when reload is set; otherwise the cached instance is
     * returned.
     */
    @Override
    public MimeTypes getMimeTypes(boolean reload) {
        if (mimeTypes == null || reload) {
            Map<String, String> vars = new HashMap<>();
            String ticket = getAuthenticationProvider().getTicket();
            vars.put("ticket", ticket);
            
            String url = getRepositoryUrl("/service/api/mimetypes/descriptions?alf_ticket={ticket}");
            mimeTypes = restTemplate.getForObject(url, MimeTypes.class, vars);
        }
        
        return mimeTypes;
    }

    /**
     * Looks the entry up in the cached table, loading it on first use.
     */
    @Override
    public MimeTypes.MimeTypeEntry getMimeType(String mimeType) {
        MimeTypes mimeTypes = getMimeTypes(false);
        return mimeTypes.getMimeTypeEntry(mimeType);
    }
    
    /**
     * Drops the event silently at each guard: activities off, missing type or reference, access
     * activity while those are off, unsupported type, no path, or a path outside a site. Example:
     * UPDATE with 3 elements posts files-updated titled 3, while 1 element posts file-updated
     * titled with the reference name.
     */
    protected void createActivity(ActivityTypes.ActivityType activityType, ElementReference reference, ObjectPath pathToReference, int elements) {
        if (!isActivitiesEnabled() || activityType == null || reference == null) {
            return;
        }
        
        if (!isAccessActivitiesEnabled() && isAccessActivity(activityType)) {
            return;
        }
        
        // Zero and one element both count as a single activity.
        boolean multiple = elements > 1;
        String type = getActivityType(activityType, multiple);
        if (type == null) {
            return; // not supported
        }
        
        if (pathToReference == null) {
            // Without an explicit path the first of the reference's paths is used; a reference
            // with no paths posts nothing.
            List<ObjectPath> paths = getPaths(reference);
            if (CollectionUtils.isEmpty(paths)) {
                return; // ignore
            }
            
            pathToReference = paths.get(0);
        }
        
        // Activities belong to a site, so a path outside /Sites/<name> ends processing here.
        String site = getSiteName(pathToReference);
        if (site == null) {
            return; // no active site
        }
        
        Activity activity = new Activity();
        activity.setTitle(multiple ? String.valueOf(elements) : reference.getName());
        activity.setType(type);
        // The stored node ref is used without reloading, so no extra repository call is made for
        // the activity.
        activity.setNodeRef(getNodeRef(reference, false).toString());
        activity.setParentNodeRef(null);
        activity.setAppTool("documentlibrary");
        activity.setSite(site);
        activity.setPage(getActivityPage(activityType, reference, pathToReference));
        
        createActivity(activity);
    }
    
    /**
     * Deletes link to the folder that held the item and use only the given path, e.g.
     * /Sites/a/documentLibrary/x/doc.txt gives the library folder x; folders link to their library
     * path, other elements to document-details with their node ref.
     */
    protected String getActivityPage(ActivityTypes.ActivityType activityType, ElementReference reference, ObjectPath path) {
        if (activityType == ActivityTypes.ActivityType.DELETE) {
            path = getSitePath(path);
            if (path == null) {
                return null; // outside doclib
            }
            
            // A root site path has no file name to trim, so it is kept as is.
            if (!path.isRoot()) {
                path = path.getParent(); // trim filename
            }
            
            return "documentlibrary?path=" + path.toPathString();
        }
        
        if (reference instanceof FolderReference) {
            FolderReference folderReference = (FolderReference) reference;
            // Use the folder's own path when the caller gave none.
            if (path == null) {
                path = folderReference.getPath();
            }
            
            path = getSitePath(path);
            if (path == null) {
                return null;    // outside doclib
            }
            
            return "documentlibrary?path=" + path;
        } else {
            return "document-details?nodeRef=" + getNodeRef(reference, false).toString();   
        }
    }
    
    /**
     * Maps each supported type to the singular or plural activity id; other types return null so
     * createActivity skips them.
     */
    protected String getActivityType(ActivityTypes.ActivityType activityType, boolean multiple) {
        switch (activityType) {
            case UPDATE:
                return multiple ? "org.alfresco.documentlibrary.files-updated" : "org.alfresco.documentlibrary.file-updated";
            case DELETE:
                return multiple ? "org.alfresco.documentlibrary.files-deleted" : "org.alfresco.documentlibrary.file-deleted";
            case CREATE:
                return multiple ? "org.alfresco.documentlibrary.files-created" : "org.alfresco.documentlibrary.file-created";
            case ADD:
                return multiple ? "org.alfresco.documentlibrary.files-added" : "org.alfresco.documentlibrary.file-added";
            case DOWNLOAD:
                return multiple ? "org.alfresco.documentlibrary.files-downloaded" : "org.alfresco.documentlibrary.file-downloaded";
            case PREVIEW:
                return multiple ? "org.alfresco.documentlibrary.files-previewed" : "org.alfresco.documentlibrary.file-previewed";
            default:
                return null;
        }
    }

    /**
     * Posts the activity as JSON; HTTP 4xx errors are logged with the response body and swallowed,
     * while other failures propagate to the caller.
     */
    @Override
    public void createActivity(Activity activity) {
        if (!isActivitiesEnabled()) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Create activity {}", activity);
        }
        
        Map<String, String> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        
        try {
            String url = getRepositoryUrl("/service/slingshot/activity/create?alf_ticket={ticket}");
            restTemplate.postForObject(url, activity, String.class, vars);
        } catch (HttpClientErrorException e) {
            logger.error("Error posting activity {}", e.getResponseBodyAsString(), e);
        }
    }
    
    /**
     * Matches the four preview and download activity ids by string, the same ids getActivityType
     * produces for PREVIEW and DOWNLOAD.
     */
    protected boolean isAccessActivity(Activity activity) {
        if (activity != null) {
            String type = activity.getType();
            return "org.alfresco.documentlibrary.files-previewed".equals(type)
                    || "org.alfresco.documentlibrary.file-previewed".equals(type)
                    || "org.alfresco.documentlibrary.files-downloaded".equals(type)
                    ||  "org.alfresco.documentlibrary.file-downloaded".equals(type);
        }
        
        return false;
    }
    
    /**
     * Preview and download are the access types that accessActivitiesEnabled controls.
     */
    protected boolean isAccessActivity(ActivityTypes.ActivityType activityType) {
        if (activityType == null) {
            return false;
        }
        
        return activityType == ActivityTypes.ActivityType.DOWNLOAD || activityType == ActivityTypes.ActivityType.PREVIEW;
    }
    
    /**
     * Concrete reference types are checked first, then link kinds via Links, so a link is filed as
     * folder or file favorite; anything else has no favorite type.
     */
    protected FavoriteType getFavoriteType(ElementReference reference) {
        if (reference instanceof SiteReference) {
            return FavoriteType.SITE;
        }
        
        if (reference instanceof FolderReference) {
            return FavoriteType.FOLDER;
        }
        
        if (reference instanceof DocumentReference) {
            return FavoriteType.FILE;
        }
        
        if (Links.isFolderLink(reference)) {
            return FavoriteType.FOLDER;
        }
        
        if (Links.isFileLink(reference)) {
            return FavoriteType.FILE;
        }
        
        return null;
    }

    /**
     * A null site is never a favorite.
     */
    @Override
    public boolean isFavorite(Site site) {
        if (site == null) {
            return false;
        }

        return isFavorite(new SiteFavorite(site));
    }
    
    /**
     * Null is never a favorite; the answer comes from the cache without a server call.
     */
    @Override
    public boolean isFavorite(ElementReference reference) {
        if (reference == null) {
            return false;
        }

        // Site references are matched by name as site favorites, so no node ref is needed.
        if (reference instanceof SiteReference) {
            return isFavorite(new SiteFavorite(reference.getName()));
        }
        
        // Other references are matched by type and stored node ref; a reference without a
        // derivable favorite is never a favorite.
        Favorite favorite = createFavorite(reference);
        return favorite != null && isFavorite(favorite);
    }
    
    /**
     * Reads the cached bucket without refreshing, so the answer is as current as the last load or
     * local change.
     */
    protected synchronized boolean isFavorite(Favorite favorite) {
        if (favorite == null) {
            return false;
        }
        
        return getFavorites(favorite.getType(), false).contains(favorite);
    }

    /**
     * Adds the site as favorite by its short name; already known sites leave the server untouched.
     */
    @Override
    public void addFavorite(Site site) {
        Favorite favorite = new SiteFavorite(site);
        addFavorite(favorite);
    }

    /**
     * Removes the site favorite from both preference areas when it is cached.
     */
    @Override
    public void removeFavorite(Site site) {
        Favorite favorite = new SiteFavorite(site);
        removeFavorite(favorite);
    }
    
    /**
     * Derives the type from the reference and builds the matching favorite; null when no type
     * applies.
     */
    protected Favorite createFavorite(ElementReference reference) {
        return createFavorite(getFavoriteType(reference), reference);
    }

    /**
     * Builds the lookup key: SiteFavorite by name, or ElementFavorite by type and stored node ref
     * without reloading. Returns null for a null type or reference or when no node ref can be
     * derived.
     */
    protected Favorite createFavorite(FavoriteType type, ElementReference reference) {
        if (type == null ||  reference == null) {
            return null;
        }
        
        if (type == FavoriteType.SITE) {
            return new SiteFavorite(reference.getName());
        }
        
        NodeRef nodeRef = getNodeRef(reference, false);
        if (nodeRef != null) {
            return new ElementFavorite(type, nodeRef);
        }
        
        return null;
    }
    
    /**
     * Sets the favorite flag only when a new favorite was stored; an existing favorite leaves the
     * flag as it was.
     */
    @Override
    public ElementReference addFavorite(ElementReference reference) {
        Favorite favorite = createFavorite(reference);
        if (addFavorite(favorite)) {
            reference.setFavorite(true);
        }
        
        return reference;
    }
    
    /**
     * First tries the favorite derived from the reference's own kind.
     */
    @Override
    public ElementReference removeFavorite(ElementReference reference) {
        Favorite favorite = createFavorite(reference);
        if (removeFavorite(favorite)) {
            reference.setFavorite(false);
        } else {
            // fallback if entry has been created using a link
            for (FavoriteType type : FavoriteType.values()) {
                // Types are tried in declaration order and the loop stops at the first removal; a
                // SITE attempt matches by the reference's name.
                favorite = createFavorite(type, reference);
                if (isFavorite(favorite)) {
                    if (removeFavorite(favorite)) {
                        reference.setFavorite(false);
                        return reference;
                    }
                }
            }
        }
        
        return reference;
    }
    
    /**
     * Returns false without remote calls when the favorite is unknown locally; otherwise updates
     * both the share and ext preference areas while holding the instance lock.
     */
    protected synchronized boolean removeFavorite(Favorite favorite) {
        if (favorite == null || !isFavorite(favorite)) {
            return false;
        }
        
        removeShareFavorite(favorite);
        removeExtFavorite(favorite);
        
        return true;
    }
    
    /**
     * Sites are stored as one preference per site and deleted individually; folders and files are
     * stored as one comma-separated list, so that list is rewritten without the removed entry.
     */
    protected void removeShareFavorite(Favorite favorite) {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        FavoriteType type = favorite.getType();
        if (FavoriteType.SITE == type) {
            // No refresh for sites: the cached set is edited and the single preference key
            // deleted.
            Set<Favorite> favorites = getFavorites(type, false);
            favorites.remove(favorite);
            
            String siteName = String.valueOf(favorite.getKey());
            vars.put("pf", "org.alfresco.share.sites.favourites." + siteName);
            
            String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}&pf={pf}");
            restTemplate.delete(url, vars);
        } else if (FavoriteType.FOLDER == type) {
            // Refresh first so entries already on the server are kept in the rewritten list.
            Set<Favorite> favorites = getFavorites(type, true);
            favorites.remove(favorite);
            
            // e.g. remaining folder refs A and B give the value A,B.
            String content = getFavoritesToContent(favorites);
            
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            // Builds {org:{alfresco:{share:{folders:{favourites:...}}}}}, the nested form of the
            // dotted preference name.
            node.with("org").with("alfresco").with("share").with("folders")
            .put("favourites", content);
            
            String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}");
            restTemplate.postForObject(url, node, JsonNode.class, vars);
        } else if (FavoriteType.FILE == type) {
            Set<Favorite> favorites = getFavorites(type, true);
            favorites.remove(favorite);
            
            String content = getFavoritesToContent(favorites);
            
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            node.with("org").with("alfresco").with("share").with("documents")
            .put("favourites", content);
            
            String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}");
            restTemplate.postForObject(url, node, JsonNode.class, vars);
        }
    }
    
    /**
     * Deletes the per-item ext preference keyed by site name or node ref, e.g.
     * org.alfresco.ext.folders.favourites.<nodeRef>, the entry addExtFavorite writes with the
     * creation time.
     */
    protected void removeExtFavorite(Favorite favorite) {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}&pf={pf}");
        
        if (favorite.getType() == FavoriteType.SITE) {
            String siteName = String.valueOf(favorite.getKey());
            vars.put("pf", "org.alfresco.ext.sites.favourites." + siteName);
        } else if (favorite.getType() == FavoriteType.FOLDER) {
            String nodeRef = String.valueOf(favorite.getKey());
            vars.put("pf", "org.alfresco.ext.folders.favourites." + nodeRef);
        } else if (favorite.getType() == FavoriteType.FILE) {
            String nodeRef = String.valueOf(favorite.getKey());
            vars.put("pf", "org.alfresco.ext.documents.favourites." + nodeRef);
        }
        
        restTemplate.delete(url, vars);
    }
    
    /**
     * Returns false for null or already known favorites; otherwise updates the cache first and
     * then sends one POST carrying both the share entry and the ext entry.
     */
    protected synchronized boolean addFavorite(Favorite favorite) {
        if (favorite == null || isFavorite(favorite)) {
            return false;
        }
        
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}");
        
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        FavoriteType type = favorite.getType();
        
        if (FavoriteType.SITE == type) {
            // Site favorites are a map of site name to true, so only the new site needs sending
            // and no refresh is done.
            Set<Favorite> favorites = getFavorites(type, false);
            favorites.add(favorite);
            
            ObjectNode favoritesNode = node.with("org").with("alfresco").with("share").with("sites").with("favourites");
            
            String siteName = String.valueOf(favorite.getKey());
            favoritesNode.put(siteName, true);
            addExtFavorite(node, favorite);
            
            restTemplate.postForObject(url, node, JsonNode.class, vars);
        } else if (FavoriteType.FOLDER == type) {
            // Refresh, add, then rewrite the whole comma-separated list, so the posted value
            // contains every folder favorite including the new one.
            Set<Favorite> favorites = getFavorites(type, true);
            favorites.add(favorite);
            
            String content = getFavoritesToContent(favorites);
            
            node.with("org").with("alfresco").with("share").with("folders")
            .put("favourites", content);
            
            addExtFavorite(node, favorite);
            
            restTemplate.postForObject(url, node, JsonNode.class, vars);
        } else if (FavoriteType.FILE == type) {
            // Same steps as folders, but under the documents key.
            Set<Favorite> favorites = getFavorites(type, true);
            favorites.add(favorite);
            
            String content = getFavoritesToContent(favorites);
            
            node.with("org").with("alfresco").with("share").with("documents")
            .put("favourites", content);
            
            addExtFavorite(node, favorite);
            
            restTemplate.postForObject(url, node, JsonNode.class, vars);
        }
        
        return true;
    }
    
    /**
     * Adds org.alfresco.ext.<kind>.favourites.<key>.createdAt to the body holding the current time
     * in UTC with millisecond precision and a Z suffix.
     */
    protected void addExtFavorite(ObjectNode node, Favorite favorite) {
        if (favorite.getType() == FavoriteType.SITE) {
            String siteName = String.valueOf(favorite.getKey());
            ObjectNode favoritesNode = node.with("org").with("alfresco").with("ext").with("sites").with("favourites").with(siteName);
            
            favoritesNode.put("createdAt", DateFormatUtils.formatUTC(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        } else if (favorite.getType() == FavoriteType.FOLDER) {
            String nodeRef = String.valueOf(favorite.getKey());
            ObjectNode favoritesNode = node.with("org").with("alfresco").with("ext").with("folders").with("favourites").with(nodeRef);
            
            favoritesNode.put("createdAt", DateFormatUtils.formatUTC(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        } else if (favorite.getType() == FavoriteType.FILE) {
            String nodeRef = String.valueOf(favorite.getKey());
            ObjectNode favoritesNode = node.with("org").with("alfresco").with("ext").with("documents").with("favourites").with(nodeRef);
            
            favoritesNode.put("createdAt", DateFormatUtils.formatUTC(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }
    }
    
    /**
     * Reloads each requested type from the server, resolves each favorite to a reference and
     * returns at most pageSize of them, where a negative size means no limit. Null types means
     * every type.
     */
    @Override
    public List<ElementReference> getFavorites(String name, int pageSize, FavoriteType... types) {
        types = types == null ? FavoriteType.values() : types;
        
        int size = 0;
        List<ElementReference> references = new ArrayList<>();
        
        Set<Favorite> favorites = new HashSet<>();
        // Copy under the lock so the remote lookups below run without holding it.
        synchronized (this) {
            for (FavoriteType type : types) {
                favorites.addAll(getFavorites(type, true));
            }
        }
        
        Set<Favorite> missing = new HashSet<>();
        // HashSet iteration order decides which favorites fill the page, so the result is
        // unsorted.
        for (Favorite favorite : favorites) {
            // A pageSize of 0 returns an empty list; favorites past the limit are neither returned
            // nor checked.
            if (pageSize >= 0 && size >= pageSize) {
                break;
            }
            
            // Unresolvable favorites (deleted, no permission, load errors) are collected for
            // removal.
            ElementReference reference = findReference(favorite);
            if (reference != null) {
                reference.setFavorite(true);
                references.add(reference);
                size++;
            } else {
                missing.add(favorite);
                logger.info("Found unresolvable favorite: {}", favorite);
            }
        }
        
        // Stale favorites are removed on a one-off background thread; shutdown lets the submitted
        // task finish and then ends that thread, and this method returns without waiting.
        if (!missing.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                missing.forEach(n -> removeFavorite(n));
            });
            executor.shutdown();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Found {} could not be resolved", missing.size());
            }
        }
        
        return references;
    }
    
    /**
     * Sites are looked up by their /Sites/<shortName> path and element favorites silently by node
     * ref; other favorite kinds give null.
     */
    protected ElementReference findReference(Favorite favorite) {
        if (favorite instanceof SiteFavorite) {
            String shortName = ((SiteFavorite) favorite).getShortName();
            return exists(new ObjectPath("/Sites/" + shortName));
        } else if (favorite instanceof ElementFavorite) {
            NodeRef nodeRef = ((ElementFavorite) favorite).getNodeRef();
            return findReferenceByNodeRef(nodeRef, true);
        }
        
        return null;
    }
    
    /**
     * silent decides between log-and-return-null and throwing, both for a null node ref and for
     * each failure kind.
     */
    protected ElementReference findReferenceByNodeRef(NodeRef nodeRef, boolean silent) {
        if (nodeRef == null) {
            if (silent) {
                return null;
            } else {
                throw new ServiceException("NodeRef must not be null");
            }
        }
        
        try {
            Identity identity = getRepository().toIdentity(nodeRef);
            ElementReference reference = getElementById(identity, true, true);
            
            // When the version series id differs from the loaded id, the element is loaded again
            // by the series id, so the caller gets the object that id identifies.
            String seriesId = (String) reference.getProperty(PropertyIds.VERSION_SERIES_ID);
            if (seriesId != null && !seriesId.equals(reference.getIdentity().getIdPart())) {
                reference = getElementById(Identity.create(seriesId), true, true);
            }
            
            return reference;
        } catch (CmisObjectNotFoundException e) {
            if (silent) {
                logger.info("Didn't find reference by nodeRef {}", nodeRef);
                return null;
            } else {
                throw e;
            }
        } catch (CmisUnauthorizedException e) {
            if (silent) {
                logger.error("No permission for nodeRef {}", nodeRef);
                return null;
            } else {
                throw e;
            }
        } catch (Exception e) {
            if (silent) {
                logger.error("Error loading reference by nodeRef {}", nodeRef, e);
                return null;
            } else {
                throw e;
            }
        } 
    }
    
    /**
     * With refresh the whole cache is cleared and each type reloaded; if a load throws, types not
     * yet reached stay empty until the next refresh.
     */
    protected synchronized Collection<Favorite> getFavorites(boolean refresh) {
        if (refresh) {
            favorites.clear();
            for (FavoriteType type : FavoriteType.values()) {
                for (Favorite favorite : loadFavorites(type)) {
                    favorites.put(favorite.getType(), favorite);
                }
            }
        }
        
        // Returns Guava's live view of all cached values.
        return favorites.values();
    }
    
    /**
     * Replaces only the entries of one type and returns the live bucket, so edits to the returned
     * set change the cache.
     */
    protected synchronized Set<Favorite> getFavorites(FavoriteType type, boolean refresh) {
        if (refresh) {
            favorites.removeAll(type);
            for (Favorite favorite : loadFavorites(type)) {
                favorites.put(favorite.getType(), favorite);
            }
        }
        
        return favorites.get(type);
    }
    
    /**
     * Sites come from a JSON object of short name to boolean; files and folders come from one
     * comma-separated string of node refs. A null response for files or folders throws
     * NullPointerException.
     */
    protected List<Favorite> loadFavorites(FavoriteType type) {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}&pf={pf}");
        
        if (FavoriteType.SITE == type) {
            List<Favorite> favorites = new ArrayList<>();

            vars.put("pf", "org.alfresco.share.sites.favourites");
            
            JsonNode node = restTemplate.getForObject(url, JsonNode.class, vars);
            if (node != null) {
                node = node.path("org").path("alfresco").path("share").path("sites").path("favourites");
                Iterator<Entry<String, JsonNode>> iter = node.fields();
                
                while (iter.hasNext()) {
                    Entry<String, JsonNode> entry = iter.next();
                    
                    String shortName = entry.getKey();
                    // Sites stored with false are not favorites.
                    if (entry.getValue().asBoolean()) {
                        favorites.add(new SiteFavorite(shortName));
                    }
                }
            }
            
            return favorites;
        } else if (FavoriteType.FILE == type) {
            vars.put("pf", "org.alfresco.share.documents.favourites");
            
            JsonNode node = Objects.requireNonNull(restTemplate.getForObject(url, JsonNode.class, vars));
            // A missing key reads as an empty string, which gives no favorites.
            String content = node.path("org").path("alfresco").path("share").path("documents").path("favourites").asText();
            
            return getContentToFavorites(type, content);
        } else if (FavoriteType.FOLDER == type) {
            vars.put("pf", "org.alfresco.share.folders.favourites");
            
            JsonNode node = Objects.requireNonNull(restTemplate.getForObject(url, JsonNode.class, vars));
            String content = node.path("org").path("alfresco").path("share").path("folders").path("favourites").asText();
            
            return getContentToFavorites(type, content);
        }
        
        return new ArrayList<>();
    }
    
    /**
     * e.g. favorites with keys A and B give A,B; an empty collection gives an empty string.
     */
    protected String getFavoritesToContent(Collection<Favorite> favorites) {
        StringBuilder content = new StringBuilder();
        
        for (Favorite favorite : favorites) {
            if (content.length() > 0) {
                content.append(",");
            }
            
            content.append(favorite.getKey());
        }
        
        return content.toString();
    }
    
    /**
     * Splits on commas and keeps only values in node ref form, e.g. A,junk,B with valid refs A and
     * B gives two favorites.
     */
    protected List<Favorite> getContentToFavorites(FavoriteType type, String content) {
        List<Favorite> favorites = new ArrayList<>();
        
        String[] values = StringUtils.split(content, ",");
        for (String value : values) {
            if (NodeRef.isNodeRef(value)) {
                favorites.add(new ElementFavorite(type, new NodeRef(value)));
            }
        }
        
        return favorites;
    }

    /**
     * Creates a link item in the parent folder that points at the destination. Refuses null
     * arguments, checked-out or link destinations, and destinations that are neither folder nor
     * document.
     */
    @Override
    public ElementReference createLink(FolderReference parentReference, ElementReference destinationReference) {
        if (parentReference == null || destinationReference == null) {
            throw new ServiceException("Cannot create link, parent and destination must not be null");
        }
        
        if (CheckOutSupport.isCheckedOut(destinationReference)) {
            throw new ServiceException("Cannot create link, destination is locked " + destinationReference);
        }
        
        if (destinationReference.isLink()) {
            throw new ServiceException("Cannot create link, destination is a link " + destinationReference);
        }
        
        Session session = getCurrentSession();
        OperationContext context = getDefaultOperationContext(session);
        Folder parentFolder = (Folder) findObject(parentReference, context);
        
        Map<String, Object> properties = new HashMap<>();
        
        if (destinationReference instanceof FolderReference) {
            // Object type and secondary aspect joined without separator around the comma element,
            // giving I:app:folderlink,P:cm:titled.
            properties.put(PropertyIds.OBJECT_TYPE_ID, StringUtils.join(new String[] { "I:app:folderlink", ",", "P:cm:titled" }));
        } else if (destinationReference instanceof DocumentReference) {
            properties.put(PropertyIds.OBJECT_TYPE_ID, StringUtils.join(new String[] { "I:app:filelink", ",", "P:cm:titled" }));
        } else {
            throw new ServiceException("Cannot create link for " + destinationReference);
        }
        
        // The same text serves as name, title and description of the link item.
        String name = messageSourceAccessor.getMessage("link.name", new Object[] { destinationReference.getName(), AlfrescoShareRemoteServiceImpl.LINK_NODE_EXTENSION } );
        properties.put(PropertyIds.NAME, name);
        properties.put("cm:title", name);
        properties.put(PropertyIds.DESCRIPTION, name);
        
        // Reloaded so a checked-out original stores its current node ref as destination.
        NodeRef nodeRef = getNodeRef(destinationReference, true);
        if (nodeRef == null) {
            throw new ServiceException("Didn't find target NodeRef for " + destinationReference);
        }
        
        properties.put("cm:destination", nodeRef.toString());
        
        return getReferenceFactory().createReference(ElementReference.class, parentFolder.createItem(properties));
    }
    
    /**
     * Passes every event to the superclass first. Activity events post an activity and never
     * throw; an online connection event reloads all favorites and then markings, each failure only
     * logged so one does not stop the other.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        super.onApplicationEvent(event);
        
        if (event instanceof ActivityEvent) {
            ActivityEvent activityEvent = (ActivityEvent) event;
            ActivityTypes.ActivityType activityType = activityEvent.getType();
            ObjectPath pathToReference = activityEvent.getPathToReference();
            ElementReference reference = activityEvent.getReference();
            int elements = activityEvent.getElements();
            
            try {
                createActivity(activityType, reference, pathToReference, elements);
            } catch (Exception e) {
                logger.error("Error creating activity", e);
            }
        } else if (event instanceof ConnectionEvent) {
            ConnectionEvent connectionEvent = (ConnectionEvent) event;
            if (connectionEvent.isOnline()) {
                try {
                    getFavorites(true);
                } catch (Exception e) {
                    logger.warn("Could not load favorites caused by {}", e.getMessage());
                }
                
                try {
                    loadMarkings();
                } catch (Exception e) {
                    logger.warn("Could not load markings caused by {}", e.getMessage());
                }
            }
        }
    }
    
    /**
     * Reloads the node ref and posts the action with async false.
     */
    @Override
    public void executeAction(ElementReference reference, String action, Map<String, String> parameters) {
        String nodeRef = getNodeRef(reference, true).toString();
        executeAction(new Action(nodeRef, action, parameters), false);
    }
    
    /**
     * Posts the action to the action queue with async passed through as a query parameter; every
     * failure becomes a ServiceException, 4xx errors after logging the response body.
     */
    public void executeAction(Action action, boolean async) {
        if (logger.isDebugEnabled()) {
            logger.debug("Execute action {}", action);
        }
        
        Map<String, String> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("async", String.valueOf(async));
        
        try {
            String url = getRepositoryUrl("/service/api/actionQueue?async={async}&alf_ticket={ticket}");
            restTemplate.postForObject(url, action, String.class, vars);
        } catch (HttpClientErrorException e) {
            if (logger.isErrorEnabled()) {
                logger.error("Error posting action {}", e.getResponseBodyAsString(), e);
            }
            
            throw new ServiceException("Action could not be executed", e);
        } catch (Exception e) {
            throw new ServiceException("Action could not be executed", e);
        }
    }
    
    /**
     * Checks the user of the current connection.
     */
    @Override
    public boolean isAdministrator() {
        User user = getConnectionState().getUser();
        return isAdministrator(user);
    }
    
    /**
     * Answers from the ten-minute cache when possible; offline with no cached answer means false.
     * Otherwise loads the person and caches its isAdmin flag, a null flag as false; if person or
     * capabilities are missing nothing is cached and the result is false, so the next call asks
     * again.
     */
    @Override
    public boolean isAdministrator(User user) {
        if (user == null) {
            return false;
        }
        
        String userName = user.getUserName();
        
        Boolean admin = admins.getIfPresent(userName);
        if (admin != null) {
            return admin;
        }
        
        if (isOffline()) {
            return false;
        }

        Person person = getPerson(user);
        if (person != null) {
            PersonCapabilities capabilities = person.getCapabilities();
            if (capabilities != null) {
                admin = capabilities.getIsAdmin();
                admins.put(user.getUserName(), admin == null ? Boolean.FALSE : admin);
            }
        }
        
        return BooleanUtils.isTrue(admins.getIfPresent(userName));
    }
    
    /**
     * Loaded once; any failure is logged and an empty ModuleInfo is kept, so later calls do not
     * request it again.
     */
    @Override
    public ModuleInfo getModule() {
        if (module == null) {
            try {
                module = doGetModule();
            } catch (Exception e) {
                logger.warn("Module information not found, ezuno module is probably not installed.");
            }
            
            module = module == null ? new ModuleInfo() : module;
        }
        
        return module;
    }
    
    /**
     * Plain GET of the module info; exceptions propagate to getModule.
     */
    protected ModuleInfo doGetModule() {
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        
        String url = getRepositoryUrl("/service/faw/ezuno/info?alf_ticket={ticket}");
        return restTemplate.getForObject(url, ModuleInfo.class, vars);
    }
    
    /**
     * Asks the module's user endpoint for ROLE_TICKET first and falls back to the superclass
     * lookup when that yields null.
     */
    @Override
    protected User getUser(Session session) {
        User user = getUser("ROLE_TICKET");
        return user != null ? user : super.getUser(session);
    }
    
    /**
     * Any failure is logged and mapped to null.
     */
    @Override
    public User getUser(String userName) {
        try {
            return doGetUser(userName);
        } catch (Exception e) {
            logger.warn("Could not load user for user name: {}", userName);
            return null;
        }
    }
    
    protected User doGetUser(String userName) {
        Map<String, String> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("userName", userName);
        
        String url = getRepositoryUrl("/service/faw/ezuno/user/{userName}?alf_ticket={ticket}");
        return restTemplate.getForObject(url, User.class, vars);
    }

    /**
     * Uses the home folder node ref already on the user and reloads the user by name only when it
     * is missing. Returns null when the user cannot be loaded or the folder cannot be found.
     */
    @Override
    public FolderReference getHomeFolder(User user) {
        if (user == null) {
            return null;
        }
        
        NodeRef homeFolder = user.getHomeFolderNodeRef();
        if (homeFolder == null) {
            user = getUser(user.getUserName());
        }
        
        if (user == null) {
            return null;
        }
        
        homeFolder = user.getHomeFolderNodeRef();
        return (FolderReference) findReferenceByNodeRef(homeFolder, true);
    }
    
    // +++ templates
    @Override
    public List<Template> getTemplates(Template template) {
        // Only folder templates have children: a folder present on local disk lists its direct
        // files, otherwise a remote reference lists its children. Non-folder or null templates
        // give an empty list.
        if (template != null && template.isFolder()) {
            List<Template> templates = new ArrayList<>();
            
            File folder = template.getFile();
            if (folder != null && folder.exists()) {
                for (File file : folder.listFiles()) {
                    templates.add(new FileTemplate(template, template.getScope(), file));
                }
                
                return templates;
            }
            
            ElementReference reference = template.getReference();
            if (reference != null) {
                PageIterator<ElementReference> iter = getChildren(reference);
                while (iter.hasNext()) {
                    templates.add(new ElementReferenceTemplate(template, template.getScope(), iter.next()));
                }
            }
            
            return templates;
        }
        
        return Collections.emptyList();
    }

    /**
     * Defaults are written into the query itself (all scopes, text *) before it is used as cache
     * key; results are rebuilt when the query disables caching, then filtered and sorted on every
     * call.
     */
    @Override
    public List<Template> getTemplates(TemplateQuery query) {
        if (query.getScopes() == null) {
            query.setScopes(TemplateScope.values());
        }
        
        if (StringUtils.isBlank(query.getText())) {
            query.setText("*");
        }
        
        List<Template> templates = new ArrayList<>();
        List<Template> cache = templatesMap.get(query);
        
        // A missing entry or a query with caching off triggers a fresh local and remote search,
        // whose result replaces the stored entry.
        if (cache == null || !query.isCache()) {
            cache = new ArrayList<>();
            
            addLocalTemplates(cache, query);
            addRemoteTemplates(cache, query);
            
            templatesMap.put(query, cache);
        }
        
        templates.addAll(cache);
        
        // A template passes when it is a folder and folders are wanted, or a file and files are
        // wanted; e.g. with folders off and files on only files remain.
        return templates.stream()
                .filter(t -> (t.isFolder() && query.isFolders()) || (!t.isFolder() && query.isFiles()))
                .sorted(TemplateComparator.INSTANCE)
                .collect(Collectors.toList());
    }
    
    /**
     * Runs only for queries including PRIVATE. Searches the configured local folder 50 levels deep
     * when recursive, else only its direct entries, matching file names case-insensitively against
     * the query text as a wildcard such as *.docx; the root itself is excluded.
     */
    protected void addLocalTemplates(List<Template> templates, TemplateQuery query) {
        if (!ArrayUtils.contains(query.getScopes(), TemplateScope.PRIVATE)) {
            return;
        }
        
        try {
            String path = getSettingValue("setting.application.template.create.local.path");
            File localFolder = new File(path);
            
            if (localFolder.exists()) {
                int depth = query.isRecursive() ? 50 : 1;
                
                Path root = localFolder.toPath();
                // try-with-resources closes the directory stream that Files.find keeps open.
                try (Stream<Path> paths = Files.find(localFolder.toPath(), depth, (p, a) -> 
                FilenameUtils.wildcardMatch(p.getFileName().toString(), query.getText(), IOCase.INSENSITIVE) && !root.equals(p))) {
                    templates.addAll(paths.map(p -> new FileTemplate(null, TemplateScope.PRIVATE, p.toFile())).collect(Collectors.toList()));
                }
            }
        } catch (Exception e) {
            // Errors are logged and leave the list as filled so far, so remote templates are still
            // added.
            logger.warn("Error loading local templates caused by: {}", e.getMessage());
        }
    }
    
    /**
     * For each scope with a templates folder, searches that folder (the whole tree when recursive,
     * else the folder only) for the query text. An error ends the loop, keeping what was found.
     */
    protected void addRemoteTemplates(List<Template> templates, TemplateQuery query) {
        try {
            for (TemplateScope scope : query.getScopes()) {
                FolderReference folder = getTemplatesFolder(scope);
                if (folder != null) {
                    SearchQueries queries = DefaultSearchOption.ALL.createQueries(getRepository());
                    queries.setDepth(query.isRecursive() ? SearchDepth.TREE : SearchDepth.FOLDER);
                    queries.setRoot(folder.getIdentity());
                    queries.setText(query.getText());
                    
                    PageIterator<ElementReference> iter = search(queries);
                    while (iter.hasNext()) {
                        templates.add(new ElementReferenceTemplate(null, scope, iter.next()));
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Error loading remote templates caused by: {}", e.getMessage());
        }
    }

    /**
     * Creates the configured folder path when it does not exist yet, so asking for a templates
     * folder can write to the repository.
     */
    @Override
    public FolderReference getTemplatesFolder(TemplateScope scope) {
        ObjectPath path = getTemplatesPath(scope);
        if (path != null) {
            FolderReference target = (FolderReference) exists(path);
            
            if (target == null) {
                target = createFolders(path);
            }
            
            return target;
        }
        
        return null;
    }
    
    /**
     * A root setting means no remote templates. PRIVATE places the path under the user's home
     * folder, e.g. home /User Homes/x plus Templates; other scopes use it as is. No home folder
     * gives null.
     */
    protected ObjectPath getTemplatesPath(TemplateScope scope) {
        ObjectPath path = ObjectPath.trimToRoot(getSettingValue("setting.application.template.create.remote.path"));
        
        if (!path.isRoot()) {
            if (TemplateScope.PRIVATE == scope) {
                FolderReference userHome = getHomeFolder(getConnectionState().getUser());
                if (userHome != null && userHome.getPath() != null) {
                    return new ObjectPath(userHome.getPath()).append(path);
                } else {
                    return null;
                }
            } else {
                return path;
            }
        }
        
        return null;
    }
    
    /**
     * Adds the favorite flag from the cache, never clearing it, and the markings of the
     * reference's identity after the superclass decoration.
     */
    @Override
    protected void decorate(ElementReference reference) {
        super.decorate(reference);
        
        if (reference == null) {
            return;
        }
        
        if (isFavorite(reference)) {
            reference.setFavorite(true);
        }
        
        reference.setMarkings(getMarkings(reference));
    }
    
    /**
     * Optional filters are appended only when set and bound as URI variables; priority counts only
     * when positive and dates are sent in ISO 8601 form with time zone. skipCount and maxItems are
     * always sent.
     */
    @Override
    public Tasks getTasks(TaskQuery query) {
        StringBuilder url = new StringBuilder(getRepositoryUrl("/service/api/task-instances?alf_ticket={ticket}"));
        
        Map<String, Object> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        
        if (query.getAuthority() != null) {
            url.append("&authority={authority}");
            vars.put("authority", query.getAuthority());
        }
        
        if (query.getPriority() > 0) {
            url.append("&priority={priority}");
            vars.put("priority", query.getPriority());
        }
        if (query.getDueAfter() != null) {
            url.append("&dueAfter={dueAfter}");
            vars.put("dueAfter", DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format(query.getDueAfter()));
        }
        if (query.getDueBefore() != null) {
            url.append("&dueBefore={dueBefore}");
            vars.put("dueBefore", DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format(query.getDueBefore()));
        }
        if (query.isPooledTasks() != null) {
            url.append("&pooledTasks={pooledTasks}");
            vars.put("pooledTasks", String.valueOf(query.isPooledTasks()));
        }
        if (CollectionUtils.isNotEmpty(query.getProperties())) {
            url.append("&properties={properties}");
            vars.put("properties", StringUtils.join(query.getProperties(), ","));
        }
        if (query.getExclude() != null) {
            url.append("&exclude={exclude}");
            vars.put("exclude", query.getExclude());
        }
        if (query.getState() != null) {
            url.append("&state={state}");
            vars.put("state", query.getState().name());
        }
        
        url.append("&skipCount={skipCount}");
        vars.put("skipCount", query.getSkipCount());
        
        url.append("&maxItems={maxItems}");
        vars.put("maxItems", query.getMaxItems());
        
        return restTemplate.getForObject(url.toString(), Tasks.class, vars);
    }

    /**
     * Opens .../page/task-details with taskId added to a copy of the parameters.
     */
    @Override
    public void openTask(String taskId, Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("task-details");
        
        parameters = createParameters(parameters);
        parameters.put("taskId", taskId);
        
        addParameters(builder, parameters);
        
        String url = builder.build().toUriString();
        desktopService.openBrowser(url);
    }

    /**
     * Opens .../page/task-edit with taskId added to a copy of the parameters.
     */
    @Override
    public void editTask(String taskId, Map<String, String> parameters) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(getShareURL());
        builder.pathSegment("page");
        builder.pathSegment("task-edit");
        
        parameters = createParameters(parameters);
        parameters.put("taskId", taskId);
        
        addParameters(builder, parameters);
        
        String url = builder.build().toUriString();
        desktopService.openBrowser(url);
    }

    /**
     * The part after $ in the task id is used for the public workflow API, e.g. x$123 becomes 123,
     * and an id without $ becomes empty. Up to 1000 items are read and each is loaded by id; ids
     * that load as null are skipped.
     */
    @Override
    public PageIterator<ElementReference> getItems(Task task) {
        Objects.requireNonNull(task, "task");
        
        UrlBuilder url = new UrlBuilder(getRepositoryUrl("/api/-default-/public/workflow/versions/1/tasks/{taskId}/items?maxItems={maxItems}&alf_ticket={ticket}"));
        
        Map<String, Object> vars = new HashMap<>();
        vars.put("ticket", getAuthenticationProvider().getTicket());
        vars.put("taskId", StringUtils.substringAfter(task.getId(), "$"));
        vars.put("maxItems", 1000);
        
        List<ElementReference> targets = new ArrayList<>();
        
        JsonNode node = restTemplate.getForObject(url.toString(), ObjectNode.class, vars);
        if (node != null) {
            node.at("/list/entries").elements().forEachRemaining(e -> {
                String nodeId = e.at("/entry/id").textValue();
                
                ElementReference target = getElementById(getRepository().toIdentity(nodeId), true);
                if (target != null) {
                    targets.add(target);
                }
            });
        }
        
        return new PageIteratorImpl<>(targets);
    }
    
    // +++ sites
    
    @Override
    public List<Site> getSites(int pageSize) {
        // No name filter; the same user-role request and access filtering apply.
        return getSites(null, pageSize);
    }
    
    /**
     * Requests sites where the user has a role, then filters locally: administrators keep every
     * site, others keep public sites, sites with a role, or sites they manage.
     */
    @Override
    public List<Site> getSites(String name, int pageSize) {
        List<Site> sites = getSites(name, null, Site.ROLE_USER, pageSize);
        
        // filter manually
        User user = getConnectionState().getUser();
        boolean admin = isAdministrator(user);
        
        List<Site> accessible = new ArrayList<>(sites.size());
        for (Site site : sites) {
            if (!admin) {
                if (!isAccessibleSite(site, user)) {
                    continue;
                }
            }
            accessible.add(site);
        }
        
        return accessible;
    }
    
    /**
     * Returns a fixed-size list backed by the response array, without access filtering.
     */
    @Override
    public List<Site> getSites(String name, String preset, String roles, int pageSize) {
        Site[] sites = findSitesInternal(name, preset, roles, pageSize);
        return Arrays.asList(sites);
    }
    
    /**
     * Public or role-holding sites pass; otherwise only site managers see the site.
     */
    protected boolean isAccessibleSite(Site site, User user) {
        if (BooleanUtils.isTrue(site.getIsPublic()) || StringUtils.isNotBlank(site.getSiteRole())) {
            return true;
        }
        
        return site.isSiteManager(user);
    }
    
    /**
     * Null filters become empty strings; size is passed as given.
     */
    protected Site[] findSitesInternal(String name, String preset, String roles, int pageSize) {
        Map<String, Object> vars = new HashMap<>();
        
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("name", StringUtils.trimToEmpty(name));
        vars.put("preset", StringUtils.trimToEmpty(preset));
        vars.put("roles", StringUtils.trimToEmpty(roles));
        vars.put("size", pageSize);
        
        return restTemplate.getForObject(getRepositoryUrl("/service/api/sites?nf={name}&spf={preset}&size={size}&roles={roles}&alf_ticket={ticket}"), Site[].class, vars);
    }
    
    // +++ user activities
    @Override
    public List<UserActivity> getUserActivities(String siteId, boolean excludeUser, boolean excludeOthers, boolean following, String filter) {
        // Site and activity filter are appended only when not blank; the flags are always sent.
        StringBuilder url = new StringBuilder(getRepositoryUrl("/service/api/activities/feed/user?exclUser={exclUser}&exclOthers={exclOthers}&following={following}&format=json&alf_ticket={ticket}"));
        
        Map<String, Object> vars = new HashMap<>();
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);
        vars.put("exclUser", excludeUser);
        vars.put("exclOthers", excludeOthers);
        vars.put("following", following);
        
        if (StringUtils.isNotBlank(siteId)) {
            vars.put("siteId", siteId);
            url.append("&s={siteId}");
        }
        
        if (StringUtils.isNotBlank(filter)) {
            vars.put("activityFilter", filter);
            url.append("&activityFilter={activityFilter}");
        }
        
        UserActivity[] activities = restTemplate.getForObject(url.toString(), UserActivity[].class, vars);
        return Arrays.asList(activities);
    }
    
    // +++ tags
    
    @Override
    public TagScope getTags(ElementReference reference, int maxResults) {
        // Site references query the tag scope of the site's document library; anything else
        // queries tags from the company home root ordered by count. d carries the current time in
        // milliseconds, so repeated calls send different URLs.
        Map<String, Object> vars = new HashMap<>();
        StringBuilder url = new StringBuilder();
        if (reference instanceof SiteReference) {
            url.append(getRepositoryUrl("/service/api/tagscopes/site/{site}/documentLibrary/tags?d={d}&topN={m}&alf_ticket={ticket}"));
            
            String ticket = getAuthenticationProvider().getTicket();
            vars.put("ticket", ticket);
            vars.put("site", reference.getName());
            vars.put("d", System.currentTimeMillis());
            vars.put("m", maxResults);
        } else {
            url.append(getRepositoryUrl("/service/collaboration/tagQuery?d={d}&m={m}&s={s}&n={n}&alf_ticket={ticket}"));
            
            String ticket = getAuthenticationProvider().getTicket();
            vars.put("ticket", ticket);
            vars.put("d", System.currentTimeMillis());
            vars.put("m", maxResults);
            vars.put("s", "count");     // order
            vars.put("n", "alfresco://company/home");   // root
        }
 
        return restTemplate.getForObject(url.toString(), TagScope.class, vars);
    }

    // +++ markings
    @Override
    public void putMarking(Marking marking) {
        // Changes the definitions in memory and writes the whole definition list to preferences.
        markings.putMarking(marking);
        saveMarkings(markings.getMarkings());
    }

    /**
     * Removes the definition in memory and writes the remaining list to preferences.
     */
    @Override
    public void removeMarking(Marking marking) {
        markings.removeMarking(marking);
        saveMarkings(markings.getMarkings());
    }

    @Override
    public List<Marking> getMarkings() {
        return markings.getMarkings();
    }
    
    @Override
    public List<Colors.NamedColor> getMarkingColors() {
        return markings.getColors();
    }

    /**
     * Checks the in-memory node map by the reference's identity; no server call.
     */
    @Override
    public boolean hasMarking(ElementReference reference, Marking marking) {
        return markings.hasMarking(reference.getIdentity(), marking);
    }

    /**
     * Markings of the reference's identity from the in-memory node map.
     */
    @Override
    public List<Marking> getMarkings(ElementReference reference) {
        return markings.getMarkings(reference.getIdentity());
    }

    /**
     * For each reference: drop the marking from its node, decorate it again so its markings are
     * current, then write that node's entry. A node left with no markings is written with an empty
     * string.
     */
    @Override
    public ElementReference[] removeMarking(Marking marking, ElementReference... references) {
        for (ElementReference reference : references) {
            markings.removeNode(reference.getIdentity(), marking);
            decorate(reference);
            
            saveMarkings(reference);
        }
        
        return references;
    }

    /**
     * Same steps as removeMarking but adds the marking before decorating and saving each
     * reference.
     */
    @Override
    public ElementReference[] addMarking(Marking marking, ElementReference... references) {
        for (ElementReference reference : references) {
            markings.putNode(reference.getIdentity(), marking);
            decorate(reference);
            
            saveMarkings(reference);
        }
        
        return references;
    }

    /**
     * Resolves marked nodes in stored order up to pageSize, where a negative size means no limit;
     * nodes that cannot be resolved are collected for cleanup.
     */
    @Override
    public PageIterator<ElementReference> getChildren(Marking marking, int pageSize) {
        List<ElementReference> references = new ArrayList<>();
        List<Identity> nodes = markings.getNodes(marking);

        int size = 0;
        List<Identity> missing = new ArrayList<>();
        for (Identity node : nodes) {
            if (pageSize >= 0 && size >= pageSize) {
                break;
            }
            
            ElementReference reference = exists(node, true, true);
            if (reference != null) {
                references.add(reference);
                size++;
            } else {
                logger.info("Found unresolvable marking node: {}", node);
                missing.add(node);
            }
        }
        
        // Unresolved nodes are passed to markings.removeNode and the node map is saved on a
        // one-off background thread; this method returns without waiting.
        if (!missing.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                missing.forEach(node -> {
                    markings.removeNode(node);
                });
                
                saveMarkings();
            });
            executor.shutdown();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Found {} could not be resolved", missing.size());
            }
        }
        
        return new PageIteratorImpl<>(references);
        
    }
    
    /**
     * Reads two preferences: the marking definitions as a JSON string holding a list, and the
     * per-node map of comma-separated marking ids. Definitions are set first because node entries
     * are resolved by id against them.
     */
    protected void loadMarkings() {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}&pf={pf}");
        vars.put("pf", "at.faw.ezuno.marking.markings");
        
        List<Marking> results = null;
        
        try {
            JsonNode node = restTemplate.getForObject(url, JsonNode.class, vars);
            if (node != null) {
                String content = node.path("at").path("faw").path("ezuno").path("marking").path("markings").asText();
                if (StringUtils.isNotEmpty(content)) {
                    ObjectReader reader = mapper.readerFor(mapper.getTypeFactory().constructCollectionType(List.class, Marking.class));
                    results = reader.readValue(content);
                }
            }
        } catch (Exception e) {
            logger.info("Could not restore markings, using default markings", e);
        }
        
        // Unreadable or empty definitions are replaced by the default markings.
        markings.setMarkings(CollectionUtils.isEmpty(results) ? markings.createDefaultMarkings(false) : results);
        
        vars.put("pf", "at.faw.ezuno.marking.nodes");
        JsonNode node = restTemplate.getForObject(url, JsonNode.class, vars);
        if (node != null) {
            node = node.path("at").path("faw").path("ezuno").path("marking").path("nodes");
            Iterator<Entry<String, JsonNode>> fields = node.fields();
            
            // Node assignments are cleared only once the second response arrived, so a null
            // response keeps the previous assignments.
            markings.clearNodes();
            
            while (fields.hasNext()) {
                Entry<String, JsonNode> field = fields.next();
                
                Identity identity = new Identity(field.getKey());
                // e.g. {"markings":"red,blue"} assigns the markings with ids red and blue; ids
                // without a matching definition are skipped.
                String content = field.getValue().path("markings").asText();
                
                String[] values = StringUtils.split(content, ",");
                for (String value : values) {
                    Marking marking = markings.getMarking(value);
                    if (marking != null) {
                        markings.putNode(identity, marking);
                    }
                }
            }
        }
    }
    
    /**
     * Posts the node map for every node that currently has markings, each as a comma-separated id
     * list.
     */
    protected void saveMarkings() {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}");
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        ObjectNode markingNode = node.with("at").with("faw").with("ezuno").with("marking").with("nodes");
        
        for (Identity identity : markings.getNodes()) {
            List<Marking> values = markings.getMarkings(identity);
            
            String content = values.stream().map(v -> v.getId()).collect(Collectors.joining(","));
            markingNode.with(identity.getIdPart()).put("markings", content);
        }
        
        restTemplate.postForObject(url, node, JsonNode.class, vars);
    }
    
    /**
     * Stores the definitions as one JSON string inside the preference; if serialization fails, the
     * post is still sent without the markings field.
     */
    protected void saveMarkings(List<Marking> markings) {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}");
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        ObjectNode markingNode = node.with("at").with("faw").with("ezuno").with("marking");
        
        try {
            String content = mapper.writeValueAsString(markings);
            markingNode.put("markings", content);
        } catch (JsonProcessingException e) {
            logger.error("Failed to write markings", e);
        }
        
        restTemplate.postForObject(url, node, JsonNode.class, vars);
    }
    
    /**
     * The body contains only this node's entry, keyed by the identity's id part.
     */
    protected void saveMarkings(ElementReference reference) {
        User user = getConnectionState().getUser();
        String ticket = getAuthenticationProvider().getTicket();
        
        Map<String, String> vars = new HashMap<>();
        vars.put("ticket", ticket);
        vars.put("user", user.getUserName());
        
        String url = getRepositoryUrl("/service/api/people/{user}/preferences?alf_ticket={ticket}");
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        ObjectNode markingNode = node.with("at").with("faw").with("ezuno").with("marking").with("nodes");
        
        Identity identity = reference.getIdentity();
        List<Marking> values = markings.getMarkings(identity);
        
        String content = values.stream().map(v -> v.getId()).collect(Collectors.joining(","));
        markingNode.with(identity.getIdPart()).put("markings", content);
        
        restTemplate.postForObject(url, node, JsonNode.class, vars);
    }
    
    // +++ relationships
    
    @Override
    public PageIterator<ElementReference> getRelationships(ElementReference reference, RelationshipDirection direction, String relationshipType) {
        // Reads targets or sources of the node through the public REST API, filtered by
        // association type with its prefix stripped, e.g. cm:references gives
        // where=(assocType='references'). Up to 1000 entries, each loaded by id.
        Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(direction, "direction");
        
        UrlBuilder url = new UrlBuilder(getRepositoryUrl("/api/-default-/public/alfresco/versions/1/nodes/{nodeId}/{direction}?where={where}&maxItems={maxItems}&alf_ticket={ticket}"));
        
        Map<String, Object> vars = new HashMap<>();
        vars.put("ticket", getAuthenticationProvider().getTicket());
        vars.put("nodeId", reference.getIdentity().getIdPart());
        vars.put("direction", RelationshipDirection.TARGET == direction ? "targets" : "sources");
        vars.put("where", StringUtils.join(new String[] { "(assocType='", StringUtils.substringAfter(relationshipType, ":"), "')" } ));
        vars.put("maxItems", 1000);
        
        List<ElementReference> targets = new ArrayList<>();
        
        JsonNode node = restTemplate.getForObject(url.toString(), ObjectNode.class, vars);
        if (node != null) {
            node.at("/list/entries").elements().forEachRemaining(e -> {
                String nodeId = e.at("/entry/id").textValue();
                
                ElementReference target = getElementById(getRepository().toIdentity(nodeId), true);
                if (target != null) {
                    targets.add(target);
                }
            });
        }
        
        return new PageIteratorImpl<>(targets);
    }
    
    /**
     * A favorite abstraction
     */
    protected static abstract class Favorite {
        /**
         * Cache bucket of the favorite; not part of equality, which compares only the key.
         */
        private FavoriteType type;
        private Date creationDate;
        
        /**
         * Built lazily by buildKey and then reused; subclasses derive it from fields set only in
         * their constructors, so it does not change.
         */
        private Serializable key;
        
        /**
         * The creation date is stored but plays no part in equality.
         */
        protected Favorite(FavoriteType type, Date creationDate) {
            this.type = type;
            Objects.requireNonNull(type, "Favorite type must not be null");
            this.creationDate = creationDate;
        }
        
        public FavoriteType getType() {
            return type;
        }
        
        public Date getCreationDate() {
            return creationDate;
        }
        
        /**
         * First call builds and stores the key; later calls return the stored one.
         */
        public Serializable getKey() {
            if (key == null) {
                key = buildKey();
            }
            
            return key;
        }
        
        @Override
        public String toString() {
            return new ToStringBuilder(this).append(getType()).append(getKey()).toString();
        }
        
        /**
         * Subclasses return the value that identifies the favorite in preferences.
         */
        protected abstract Serializable buildKey();
        
        /**
         * Rebuilds the key on each call; equals uses the stored key, and both come from buildKey,
         * so they agree.
         */
        @Override
        public int hashCode() {
            return buildKey().hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            
            if (obj == this) {
                return true;
            }
            
            // Exact class match, so a SiteFavorite never equals an ElementFavorite even with equal
            // keys.
            if (obj.getClass() != getClass()) {
                return false;
            }
            
            Favorite rhs = (Favorite) obj;
            return new EqualsBuilder()
                    .append(getKey(), rhs.getKey())
                    .isEquals();
        }
    }
    
    /**
     * A site favorite
     */
    protected static class SiteFavorite extends Favorite {
        /**
         * Short name of the site; the key and the preference name suffix.
         */
        private String shortName;

        /**
         * The creation date defaults to now through the chained constructor.
         */
        public SiteFavorite(Site site) {
            this(site.getShortName());
        }
        
        public SiteFavorite(String shortName) {
            this(shortName, new Date());
        }

        public SiteFavorite(String shortName, Date creationDate) {
            super(FavoriteType.SITE, creationDate);
            
            // Trimmed and null mapped to empty, so " a " and "a" are the same favorite.
            this.shortName = StringUtils.trimToEmpty(shortName);
        }
        
        public String getShortName() {
            return shortName;
        }

        /**
         * The short name is the key, so site favorites match by name alone.
         */
        @Override
        protected String buildKey() {
            return getShortName();
        }
        
        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
        
        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
    
    /**
     * A element favorite
     */
    protected static class ElementFavorite extends Favorite {
        /**
         * Node ref of the favorite element; the key written into the comma-separated preference
         * list.
         */
        private NodeRef nodeRef;

        /**
         * The creation date defaults to now.
         */
        public ElementFavorite(FavoriteType type, NodeRef nodeRef) {
            this(type, nodeRef, new Date());
        }
        
        public ElementFavorite(FavoriteType type, NodeRef nodeRef, Date creationDate) {
            super(type, creationDate);
            
            this.nodeRef = nodeRef;
            
            // A null node ref is rejected right after construction.
            Objects.requireNonNull(nodeRef, "Favorite's NodeRef must not be null");
        }
        
        public NodeRef getNodeRef() {
            return nodeRef;
        }

        /**
         * The node ref is the key; getFavoritesToContent writes its string form into the
         * preference list.
         */
        @Override
        protected Serializable buildKey() {
            return getNodeRef();
        }
        
        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
        
        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
