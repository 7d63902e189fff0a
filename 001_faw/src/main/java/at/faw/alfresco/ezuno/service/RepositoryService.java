/*
 * Declares the core repository contract: connection state through ConnectionAware, type and
 * property metadata, folder navigation, copy, move, link and delete, properties and aspects,
 * document creation, download and upload, check-out and check-in, search, CMIS-style queries,
 * renditions and categories. Operations that change content return references, lists of references
 * or a ReferenceNode. ReferenceNode is a small tree of affected references, each with an event
 * type and modification, and getEvents flattens it into ElementReferenceEvent objects in
 * pre-order. CheckOutInfo carries three state flags and CheckInInfo the version, name and comment
 * choices passed to upload, merge and check-in calls. Progress is reported through the optional
 * ProgressMonitor arguments.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent.ElementReferenceEventType;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent.Modification;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.ui.binding.Value;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.connection.ConnectionAware;
import at.faw.alfresco.ezuno.model.forms.FormFieldValueQuery;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.Category;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.RelationshipDirection;
import at.faw.alfresco.ezuno.model.remote.RenditionReference;
import at.faw.alfresco.ezuno.model.remote.RepositoryReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.model.remote.query.QueryParameters;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.model.remote.search.SearchQuery;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.sync.SyncState;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.activation.DataSource;

import org.apache.chemistry.opencmis.client.api.QueryResult;

/**
 * Service to access repository data.
 */
public interface RepositoryService extends ConnectionAware {
  
  RepositoryReference getRepository();
  
  boolean isReadOnly();
  
  boolean isOnline();
  
  boolean isOffline();
  
  boolean isTypeAvailable(String type);
  
  ElementType getElementType(ElementReference element);
  
  ElementType getElementType(String elementType);
  
  /**
   * With onlyUpdateable set the map is limited to updateable properties; the three overloads take
   * the type from an element, an ElementType or a type name.
   */
  Map<String, PropertyType> getPropertyTypes(ElementReference element, boolean onlyUpdateable);
  
  Map<String, PropertyType> getPropertyTypes(ElementType type, boolean onlyUpdateable);
  
  Map<String, PropertyType> getPropertyTypes(String type, boolean onlyUpdateable);
  
  PropertyType getPropertyType(String propertyName);

  FolderReference getRoot();
  
  FolderReference getParent(ElementReference element);
  
  List<FolderReference> getParents(ElementReference element);
  
  PageIterator<ElementReference> getChildren(ElementReference folder);
  
  PageIterator<FolderReference> getChildFolders(FolderReference folder);
  
  /**
   * Relationship lookup is narrowed by direction and by a relationshipType name.
   */
  PageIterator<ElementReference> getRelationships(ElementReference element, 
                                                  RelationshipDirection direction, String relationshipType);

  /**
   * Takes the named properties of source and applies them to every element of the varargs targets,
   * with the filters map as an extra argument.
   */
  void copyOrUpdateProperties(ElementReference source, Set<String> properties, Map<String, Object> filters, ElementReference... targets);
  
  /**
   * Single-document copy takes an explicit newName and a minorVersion flag; the varargs overload
   * below copies many references and returns them as a list.
   */
  DocumentReference copyReference(
                          FolderReference targetFolder, 
                          DocumentReference source,
                          String newName,
                          boolean minorVersion,
                          ProgressMonitor progressMonitor);
              
  List<ElementReference> copyReference(
                              FolderReference targetFolder,
                              ProgressMonitor monitor,
                              ElementReference... references);
  
  List<ElementReference> moveReference(
                            FolderReference targetFolder, 
                            ElementReference... references);

  List<ElementReference> addReference(
                            FolderReference targetFolder,
                            ElementReference... references);
  
  List<ElementReference> removeReference(
                              FolderReference folder,
                              ElementReference... references);

  /**
   * The CheckInInfo supplies the version kind, name handling and comment for the merged result, as
   * it does for uploadDocument and checkIn.
   */
  DocumentReference mergeDocument(
                          DocumentReference source, DocumentReference target, 
                          CheckInInfo info, 
                          ProgressMonitor monitor);
  
  InputStream getContentStream(DocumentReference document);
  
  SiteReference getSite(ElementReference element);
  
  <T extends ElementReference> T updateProperties(T element, Map<String, Object> properties);
  
  Map<String, Object> getProperties(ElementReference element, String ... propertyName);
  
  Object getProperty(ElementReference element, String propertyName);
  
  boolean hasAspect(ElementReference element, String aspect);

  <T extends ElementReference> T addAspect(T element, String aspect);
  
  <T extends ElementReference> T addAspect(T element, String aspect, Map<String, ?> properties);
  
  <T extends ElementReference> T removeAspect(T element, String aspect);
  
  PageIterator<SiteReference> getSites();

  Set<Value> getElementValues(FormFieldValueQuery query);
  
  /**
   * exists is overloaded by identity, path and element; the first three return the found
   * reference, while the element form returns only a boolean.
   */
  ElementReference getElementAtPath(ObjectPath path);
  
  ElementReference exists(Identity identifier);
  
  ElementReference exists(Identity identifier, boolean deleted, boolean versioned);
  
  ElementReference exists(ObjectPath path);
  
  boolean exists(ElementReference element);

  /**
   * The deleted and versioned flags widen the id lookup; the two-argument form omits the versioned
   * flag.
   */
  ElementReference getElementById(Identity identifier, boolean deleted);
  
  ElementReference getElementById(Identity identifier, boolean deleted, boolean versioned);
  
  <T extends ElementReference> T getElementByReference(T sourceElement, boolean force);
  
  <T extends ElementReference> T rename(T element, String name);
  
  DocumentReference changeMimeType(DocumentReference document, String mimeType, String taskId);
  
  List<String> delete(ElementReference element);
  
  FolderReference createFolders(ObjectPath path);
  
  /**
   * The RenamingStrategy argument decides what happens when a name clash occurs; its isCreation
   * and isUpdate flags tell creating from merging.
   */
  FolderReference createFolder(FolderReference parent, String name, RenamingStrategy rename);

  FolderReference createFolder(FolderReference parent, String name,
                               Map<String, Object> properties, RenamingStrategy rename);
  
  List<DocumentReference> getVersions(DocumentReference childDocument);
  
  ObjectPath getPath(ElementReference element);
  
  List<ObjectPath> getPaths(ElementReference element);

  ElementReference createLink(FolderReference folder, ElementReference element);

  DocumentReference createDocument(FolderReference targetFolder, DataSource source, 
                                   RenamingStrategy rename, ProgressMonitor progressMonitor);

  DocumentReference createDocument(FolderReference targetFolder, DataSource source,
                                   Map<String, Object> properties,
                                   RenamingStrategy rename, ProgressMonitor progressMonitor);

  /**
   * The TargetOption says how an existing local file at target is treated: delete, trash, rename,
   * overwrite or skip.
   */
  File downloadDocument(DocumentReference document, File target, 
                        TargetOption targetOption, ProgressMonitor progressMonitor);
  
  DocumentReference uploadDocument(
                       DocumentReference document, DataSource source, 
                       CheckInInfo info, 
                       ProgressMonitor progressMonitor);

  DocumentReference updateDocument(DocumentReference document, DataSource source, 
                                   ProgressMonitor monitor);

  PageIterator<ElementReference> search(SearchQueries query);

  PageIterator<ElementReference> search(SearchQuery query);
  
  PageIterator<ElementReference> search(PropertyQuery query);

  /**
   * The check-out and check-in family returns a ReferenceNode, so a caller can turn the result
   * into element events through getEvents.
   */
  ReferenceNode cancelCheckOut(WorkingReference working, ProgressMonitor monitor);
  
  ReferenceNode checkOut(DocumentReference document, File target, 
                         TargetOption targetOption, ProgressMonitor progressMonitor);

  ReferenceNode checkIn(DocumentReference document, DataSource source, 
                        CheckInInfo info, ProgressMonitor progressMonitor);
  
  ReferenceNode quickCheckOut(WorkingReference working, ProgressMonitor progressMonitor);

  ReferenceNode quickCheckIn(WorkingReference working, CheckInInfo info, ProgressMonitor monitor);
  
  /**
   * Returns a CheckOutInfo whose checked-out, available and changed flags describe the working
   * copy.
   */
  CheckOutInfo quickCheckInfo(WorkingReference working);
  
  File quickEdit(DocumentReference document, ProgressMonitor progressMonitor);
  
  SyncState isQuickEditing(DocumentReference document);

  PageIterator<DocumentReference> getCheckedOutDocumentReferences();

  /**
   * The plain string query pages raw OpenCMIS QueryResult rows; the overload with QueryParameters
   * yields element references instead.
   */
  PageIterator<QueryResult> query(String query);
  
  PageIterator<ElementReference> query(String query, QueryParameters queryParameters);

  FileContainer getTempFileContainer();
  
  List<RenditionReference> getRenditions(DocumentReference document);
  
  Category getCategory(String path);
  
  PageIterator<Category> getCategories(ObjectPath path);
  
  
  /**
   * A tree node pairing an element reference with an optional local file, an event type and a
   * modification. The with-methods return this so a tree can be built in one chained expression.
   */
  class ReferenceNode {
    private ElementReference reference;
    private File file;
    /**
     * Back-link set only by withChild; it stays null for a root, and getParentFolder reads it.
     */
    private ReferenceNode parent;
    private List<ReferenceNode> children;
    /**
     * Defaults to MODIFY and is never null, because withType and withModification both replace
     * null.
     */
    private ElementReferenceEventType type = ElementReferenceEventType.MODIFY;
    private Modification modification = Modification.UNDEFINED;
    
    /**
     * Shortcut constructors default the file to null and the type to MODIFY.
     */
    public ReferenceNode(ElementReference reference) {
      this(reference, ElementReferenceEventType.MODIFY);
    }
    
    public ReferenceNode(ElementReference reference, ElementReferenceEventType type) {
      this(reference, null, type);
    }
    
    public ReferenceNode(ElementReference reference, File file) {
      this(reference, file, ElementReferenceEventType.MODIFY);
    }
    
    /**
     * The reference is mandatory, failing with NullPointerException on null; file may be null, and
     * the children list starts empty.
     */
    public ReferenceNode(ElementReference reference, File file, ElementReferenceEventType type) {
      this.reference = Objects.requireNonNull(reference);
      this.file = file;
      this.children = new ArrayList<>();
      withType(type);
    }
    
    /**
     * A null type becomes MODIFY, so getEvents always finds a usable type.
     */
    public ReferenceNode withType(ElementReferenceEventType type) {
      this.type = type == null ? ElementReferenceEventType.MODIFY : type;
      return this;
    }
    
    /**
     * Forces the type to MODIFY because getEvents reads the modification only for MODIFY nodes;
     * for example new ReferenceNode(ref, ADD).withModification(m) ends as a MODIFY node carrying
     * m. A null modification becomes UNDEFINED.
     */
    public ReferenceNode withModification(Modification modification) {
      this.type = ElementReferenceEventType.MODIFY;
      this.modification = modification == null ? Modification.UNDEFINED : modification;
      return this;
    }
    
    /**
     * A null node is ignored; otherwise its parent link is set before it is appended, so
     * getParentFolder works for it.
     */
    public ReferenceNode withChild(ReferenceNode node) {
      if (node != null) {
        node.parent = this;
        this.children.add(node);
      }
      return this;
    }
    
    /**
     * Each element goes through withChild, so null entries are skipped, but a null collection
     * itself throws.
     */
    public ReferenceNode withChildren(Collection<ReferenceNode> nodes) {
      for (ReferenceNode node : nodes) {
        withChild(node);
      }
      return this;
    }
    
    public ElementReferenceEventType getType() {
      return type;
    }
    
    public Modification getModification() {
      return modification;
    }
    
    public String getName() {
      return getReference().getName();
    }
    
    public ElementReference getReference() {
      return this.reference;
    }
    
    public File getFile() {
      return this.file;
    }
    
    /**
     * Pre-order walk: the node first, then each child's subtree in insertion order; for A with
     * children B (which has child C) and D the list is A, B, C, D.
     */
    public List<ReferenceNode> getTree() {
      List<ReferenceNode> tree = new ArrayList<ReferenceNode>();
      collect(tree);
      return tree;
    }
    
    /**
     * Recursion depth equals tree depth.
     */
    private void collect(List<ReferenceNode> elements) {
      elements.add(this);
      for (ReferenceNode node : this.children) {
        node.collect(elements);
      }
    }
    
    /**
     * Yields the parent's reference only when it is a FolderReference; a root or a non-folder
     * parent gives null.
     */
    private FolderReference getParentFolder() {
      if (this.parent != null && this.parent.reference instanceof FolderReference) {
        return (FolderReference)this.parent.reference;
      } else {
        return null;
      }
    }
    
    /**
     * Emits exactly one event per node of getTree, in the same order. MODIFY nodes become
     * ElementReferenceModifiedEvent with their modification, ADD nodes get their parent folder
     * (possibly null), and any other type becomes a plain event.
     */
    public List<ElementReferenceEvent> getEvents(EventSource source) {
      List<ElementReferenceEvent> events = new ArrayList<>();
      List<ReferenceNode> tree = getTree();
      for (ReferenceNode node : tree) {
        ElementReferenceEventType type = node.getType();
        if (ElementReferenceEventType.MODIFY.equals(type)) {
          events.add(new ElementReferenceModifiedEvent(
              source, node.getModification(), node.getReference()));
        } else if (ElementReferenceEventType.ADD.equals(type)) {
          ElementReferenceEvent event = 
              new ElementReferenceEvent(source, node.getType(), node.getReference());
          event.setParent(node.getParentFolder());
          events.add(event);
        } else {
          events.add(new ElementReferenceEvent(source, node.getType(), node.getReference()));
        }
      }
      return events;
    }
  }
  
  /**
   * Constructor and setters are protected, so only this package or subclasses can build or change
   * it; available and changed start as false.
   */
  class CheckOutInfo {
    private boolean checkedOut = false;
    private boolean available = false;
    private boolean changed = false;
    
    protected CheckOutInfo(boolean checkedOut) {
      this.checkedOut = checkedOut;
    }
    
    public boolean isCheckedOut() {
      return checkedOut;
    }
    
    protected void setCheckedOut(boolean checkedOut) {
      this.checkedOut = checkedOut;
    }
    
    public boolean isChanged() {
      return changed;
    }
    
    protected void setChanged(boolean changed) {
      this.changed = changed;
    }
    
    public boolean isAvailable() {
      return available;
    }
    
    protected void setAvailable(boolean available) {
      this.available = available;
    }
  }
  
  /**
   * The only constructor overwrites all three field defaults, so the default values apply only to
   * subclasses that bypass it, and comment is stored as given, even null.
   */
  class CheckInInfo {
    private boolean majorVersion = true;
    private String comment = "";
    private boolean newName = false;
    
    public CheckInInfo(boolean majorVersion, boolean newName, String comment) {
      this.majorVersion = majorVersion;
      this.newName = newName;
      this.comment = comment;
    }

    public boolean isMajorVersion() {
      return majorVersion;
    }

    public void setMajorVersion(boolean majorVersion) {
      this.majorVersion = majorVersion;
    }

    public String getComment() {
      return comment;
    }

    public void setComment(String comment) {
      this.comment = comment;
    }

    public boolean isNewName() {
      return newName;
    }

    public void setNewName(boolean newName) {
      this.newName = newName;
    }
    
  }

}
