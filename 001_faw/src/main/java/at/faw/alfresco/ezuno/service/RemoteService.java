/*
 * Declares the remote-server operations on top of the repository contract in RepositoryService:
 * user, person and group lookup, site membership and site lists, favourites, markings, tasks,
 * templates, activities, thumbnails and MIME types. It also declares URL builders and open or edit
 * calls that take an element, task, workflow or site page plus a string parameter map. The nested
 * FavoriteType and SitePage enums and the thumbnail name constants supply fixed values for some of
 * these parameters. getRestOperations exposes a Spring RestOperations. Only signatures are
 * declared here, so call order and shared state depend on the implementation.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.ui.provider.LabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.Activity;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.GroupMember;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.MimeTypes;
import at.faw.alfresco.ezuno.model.remote.ModuleInfo;
import at.faw.alfresco.ezuno.model.remote.NodeRef;
import at.faw.alfresco.ezuno.model.remote.People;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.Site;
import at.faw.alfresco.ezuno.model.remote.SiteMember;
import at.faw.alfresco.ezuno.model.remote.TagScope;
import at.faw.alfresco.ezuno.model.remote.Task;
import at.faw.alfresco.ezuno.model.remote.TaskQuery;
import at.faw.alfresco.ezuno.model.remote.Tasks;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.model.remote.UserActivity;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateQuery;
import at.faw.alfresco.ezuno.model.template.TemplateScope;

import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestOperations;

public interface RemoteService extends RepositoryService {
  
  /**
   * The three element kinds accepted as the varargs filter of getFavorites.
   */
  enum FavoriteType {
    SITE, FOLDER, FILE;
  }
  
  /**
   * Pages of a site that openSitePage can target; configuration() and modules() split the ten
   * constants into two disjoint groups that together cover all of them.
   */
  enum SitePage {
    DASHBOARD, DOCLIB, CALENDAR, WIKI, BLOG, DISCUSSIONS, DATALISTS, LINKS, MEMBERS, CUSTOMIZE;
    
    /**
     * Builds a new array on each call, so a caller changing its copy does not affect other
     * callers; it holds only MEMBERS and CUSTOMIZE.
     */
    public static SitePage[] configuration() { return new SitePage[] { MEMBERS, CUSTOMIZE }; }
    
    /**
     * Holds the eight constants not returned by configuration(), in declaration order, again as a
     * fresh array per call.
     */
    public static SitePage[] modules() { return new SitePage[] { DASHBOARD, DOCLIB, CALENDAR, 
                                                                 WIKI, BLOG, DISCUSSIONS, 
                                                                 DATALISTS, LINKS }; }
  }
  
  /**
   * Thumbnail names of String type, matching the thumbnail parameter of getThumbnailURL; as
   * interface fields they are implicitly public static final.
   */
  String THUMBNAIL_DOCLIB       = "doclib";
  String THUMBNAIL_PDF          = "pdf";
  String THUMBNAIL_WEBPREVIEW   = "webpreview";
  String THUMBNAIL_IMGPREVIEW   = "imgpreview";
  String THUMBNAIL_AVATAR32     = "avatar32";
  String THUMBNAIL_AVATAR       = "avatar";
  
  ModuleInfo getModule();
  
  User getUser(String username);
  
  FolderReference getHomeFolder(User user);
  
  /**
   * The useTransfer flag is passed straight into the lookup, so the same reference can resolve
   * differently depending on it.
   */
  NodeRef getNodeRef(ElementReference reference, boolean useTransfer);
  
  ElementReference getElementReference(NodeRef node);
    
  ElementReference exists(NodeRef nodeRef);
  
  ElementReference lookup(NodeRef nodeRef);
  
  String getOpenURL(ElementReference element, Map<String, String> params);
  
  String getMetaDataURL(ElementReference element, Map<String, String> params);
 
  void startWorkflow(List<ElementReference> elements, Map<String, String> params);
 
  void openWorkflow(String workflowId, Map<String, String> params);
 
  void open(ElementReference element, Map<String, String> params);
  
  void edit(ElementReference element, Map<String, String> params);
  
  void editRules(FolderReference folder, Map<String, String> params);
  
  void editPermissions(ElementReference element, Map<String, String> params);
  
  void openDashboard(Map<String, String> params);
  
  void openProfile(Map<String, String> params);
  
  void openTrash(Map<String, String> params);
  
  void openSitePage(String shortName, SitePage page, Map<String, String> params);
  
  void openSearch(String search);
  
  void openAdvancedSearch(Map<String, String> params);
  
  boolean isSitePath(ObjectPath path);
  
  String getSiteName(ObjectPath path);
  
  ObjectPath getSitePath(ObjectPath reference);
  
  RestOperations getRestOperations();

  void sendCommand(CommandDescriptor descriptor);
  
  void sendCommand(String name, String argument);
  
  /**
   * Besides the element and thumbnail name, the two flags notAttached and ticket shape the
   * returned URL string.
   */
  String getThumbnailURL(ElementReference element, String thumbnail, boolean notAttached, boolean ticket);

  String[] getThumbnailDefinitions(ElementReference element);
  
  People getPeople(String filter);
  
  Person getPerson(User user);
  
  LabelProvider<String> getPersonLabelProvider();
  
  List<SiteMember> getMembers(String siteShortName);
  
  /**
   * Paged and filtered form of getMembers: skip is the number of entries passed over and count the
   * number returned, with authority, sort and filter narrowing the list.
   */
  List<SiteMember> getMembers(String siteShortName, String authority, String sort, String filter, int skip, int count);
  
  /**
   * The group lookup is bounded by max, while countGroupMembers below counts members and takes a
   * cascade flag instead of a limit.
   */
  GroupMember[] getGroupMembers(String name, String filter, int max);
  
  int countGroupMembers(String name, String filter, boolean cascade);
  
  boolean isAdministrator();
  
  boolean isAdministrator(User user);
  
  /**
   * forceRefresh selects between a reload and an already held MimeTypes value; getMimeType returns
   * a single entry by name.
   */
  MimeTypes getMimeTypes(boolean forceRefresh);
  
  MimeTypes.MimeTypeEntry getMimeType(String name);

  void createActivity(Activity activity);
  
  boolean isFavorite(Site site);
  
  boolean isFavorite(ElementReference element);
  
  void addFavorite(Site site);
  
  void removeFavorite(Site site);
  
  ElementReference addFavorite(ElementReference element);
  
  ElementReference removeFavorite(ElementReference element);
  
  /**
   * types is a Java varargs array, so calling with no types passes an empty array, not null;
   * maxItems bounds the size of the list.
   */
  List<ElementReference> getFavorites(String siteShortName, int maxItems, FavoriteType... types);
  
  void executeAction(ElementReference element, String action, Map<String, String> params);
  
  List<Template> getTemplates(TemplateQuery query);
  
  List<Template> getTemplates(Template template);
  
  FolderReference getTemplatesFolder(TemplateScope scope);
  
  Tasks getTasks(TaskQuery query);
  
  void openTask(String taskId, Map<String, String> params);
  
  void editTask(String taskId, Map<String, String> params);
  
  PageIterator<ElementReference> getItems(Task task);
  
  /**
   * Three overloads that narrow the site list step by step: by total alone, then a filter, then a
   * contname and a sort order.
   */
  List<Site> getSites(int total);
  
  List<Site> getSites(String filter, int total);
  
  List<Site> getSites(String filter, String contname, String sort, int total);
  
  /**
   * The three flags feed, me and favorites and the optional sitename together select which
   * activities are returned for the given user name.
   */
  List<UserActivity> getUserActivities(String username, boolean feed, boolean me, boolean favorites, String sitename);
  
  TagScope getTags(ElementReference element, int total);
  
  void putMarking(Marking marking);
  
  void removeMarking(Marking marking);
  
  List<Marking> getMarkings();
  
  List<Marking> getMarkings(ElementReference element);
  
  boolean hasMarking(ElementReference element, Marking marking);
  
  /**
   * Batch forms take elements as varargs and return an array of element references rather than a
   * boolean.
   */
  ElementReference[] removeMarking(Marking marking, ElementReference... elements);
  
  ElementReference[] addMarking(Marking marking, ElementReference... elements);
  
  List<Colors.NamedColor> getMarkingColors();
  
  /**
   * Overloads RepositoryService.getChildren(ElementReference), paging the elements that carry the
   * given marking, bounded by total.
   */
  PageIterator<ElementReference> getChildren(Marking marking, int total);

}
