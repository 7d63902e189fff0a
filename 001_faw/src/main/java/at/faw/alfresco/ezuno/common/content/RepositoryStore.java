/*
 * Works as a store over a remote repository reached through the remote service. Locations hold
 * paths relative to rootPath; abs prefixes them with rootPath, and every operation but move then
 * asks the service whether that absolute path exists and works on the element reference it
 * returns. Resources built by toResource carry the path relative to rootPath, so results can be
 * passed back in as locations.
 */
package at.faw.alfresco.ezuno.common.content;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.io.InputStreamDataSource;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RenamingStrategy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

public class RepositoryStore extends AbstractStore {

  private static StoreFeatures FEATURES = new StoreFeatures() {
    
    @Override
    public boolean isModificationListener() {
      return true;
    }
    
  };

  private RemoteService remoteService;
  private ObjectPath rootPath;

  private Resource rootResource;
  
  
  
  public RepositoryStore(RemoteService remoteService, ObjectPath rootPath) {
    super();
    this.remoteService = remoteService;
    this.rootPath = rootPath;
  }

  @Override
  public StoreFeatures getFeatures() {
    return FEATURES;
  }

  @Override
  public boolean isAvailable() {
    // Offline is checked first so no lookup is sent; otherwise the root path must exist in the
    // repository.
    if (remoteService.isOffline()) return false;
    return remoteService.exists(rootPath) != null;
  }

  @Override
  public Resource getRoot() {
    // The root is cached after the first lookup that finds it; a null result is not kept, so the
    // next call asks the service again.
    if (rootResource == null) {
      ElementReference reference = remoteService.exists(rootPath);
      rootResource = toResource(reference);
    }
    return rootResource;
  }

  @Override
  public List<Resource> getChildren(Location parent) {
    List<Resource> result = new ArrayList<>();
    ElementReference ref = toRef(parent);
    // A missing parent gives an empty list rather than an error.
    if (ref != null) {
      PageIterator<ElementReference> page = remoteService.getChildren(ref);
      // The page iterator runs over all children, and only those accepted by the repository's
      // matches are kept.
      for (ElementReference childRef : page) {
        if (remoteService.getRepository().matches(childRef)) {
          Resource childResource = toResource(childRef);
          if (childResource != null) {
            result.add(childResource);
          }
        }
      }
    }
    return result;
  }

  @Override
  public Resource getParent(Location location) {
    ElementReference ref = toRef(location);
    if (ref != null) {
      FolderReference parentRef = remoteService.getParent(ref);
      return toResource(parentRef);
    }
    // A missing location has no parent resource.
    return null;
  }

  @Override
  public Resource create(Location parent, String name) throws StoreException {
    ElementReference ref = toRef(parent);
    // Only an existing folder can hold the new folder; otherwise a StoreException follows.
    if (ref instanceof FolderReference) {
      return toResource(remoteService.createFolder((FolderReference) ref, name, RenamingStrategy.NONE));
    }
    throw new StoreException("Resource not created");
  }

  @Override
  public Resource create(Location parent, String name, InputStream inputStream) throws StoreException {
    ElementReference ref = toRef(parent);
    if (ref instanceof FolderReference) {
      FolderReference folderRef = (FolderReference) ref;
      Map<String, Object> p = new HashMap<String, Object>();
      p.put("cmis:name", name); //$NON-NLS-1$
      // The MIME type is derived from the file name, so the extension decides how the content is
      // typed.
      DataSource source = new InputStreamDataSource(inputStream, name, MimeTypeSupport.getMIMEType(name));
      return toResource(remoteService.createDocument(folderRef, source, p, RenamingStrategy.NONE, ProgressMonitor.NO_PROGRESS));
    }
    throw new StoreException("Resource not created");
  }

  @Override
  public boolean delete(Location location) {
    ElementReference ref = toRef(location);
    // True only when the collection returned by delete is empty.
    return remoteService.delete(ref).isEmpty();
  }

  @Override
  public void move(Resource source, Location target, CreateOption... options) throws StoreException {
    // moving is not supported by this store
  }

  @Override
  public void copy(Resource source, Location target, CreateOption... options) throws StoreException {
    // only copies within this store are supported
    Store store = source.getStore();
    // A source from another store falls through and nothing is copied.
    if (store == this) {
      ElementReference sourceRef = toRef(source);
      ElementReference targetRef = toRef(target);
      if (targetRef == null) {
        throw new StoreException("Resource not copied");
      }
      // A folder target receives the copy directly; any other target sends the copy into that
      // element's parent folder.
      if (targetRef instanceof FolderReference) {
        remoteService.copyReference((FolderReference) targetRef, ProgressMonitor.NO_PROGRESS, sourceRef);
      } else {
        remoteService.copyReference(remoteService.getParent(targetRef), ProgressMonitor.NO_PROGRESS, sourceRef);
        String name = source.getPath().getLastSegment();
        remoteService.rename(sourceRef, name);
      }
    }
  }

  @Override
  public boolean exists(Location location) {
    ObjectPath path = abs(location);
    return remoteService.exists(path) != null;
  }

  @Override
  public Resource getResource(Location location) {
    ObjectPath path = abs(location);
    ElementReference reference = remoteService.exists(path);
    if (reference == null) return null;
    return toResource(reference);
  }

  @Override
  public InputStream getContent(Location location) {
    ObjectPath path = abs(location);
    ElementReference ref = remoteService.exists(path);
    // Only documents have content; a folder or a missing path gives null.
    if (ref instanceof DocumentReference) {
      return remoteService.getContentStream((DocumentReference) ref);
    }
    return null;
  }

  protected ObjectPath abs(Location location) {
    return abs(location.getPath());
  }

  /**
   * For example root /A with relative path b/c gives /A/b/c; a null relative path gives null.
   */
  protected ObjectPath abs(ObjectPath relPath) {
    if (relPath == null) return null;
    ObjectPath abs = ObjectPath.copy(rootPath);
    return abs.append(relPath);
  }

  /**
   * Inverse of abs: /A/b/c under root /A becomes b/c.
   */
  protected ObjectPath rel(ObjectPath absPath) {
    if (absPath == null) return null;
    ObjectPath rel = ObjectPath.copy(absPath);
    return rel.removeRoot(rootPath);
  }

  /**
   * Each call asks the remote service again; results are not cached here.
   */
  protected ElementReference toRef(Location location) {
    if (location == null) return null;
    ObjectPath path = abs(location);
    ElementReference ref = remoteService.exists(path);
    return ref;
  }

  protected Resource toResource(ElementReference reference) {
    if (reference == null) return null;
    String name = reference.getName();
    // The path is made relative so the resource can be used again as a location of this store.
    ObjectPath path = rel(getPath(reference));
    boolean folder = reference instanceof FolderReference;
    Calendar modified = reference.getModifiedDate();
    // A reference without a modification date gets the epoch, Date(0), so the resource never holds
    // a null date.
    Resource resource = new ResourceImpl(this, name, path, modified == null ? new Date(0) : modified.getTime(), folder);
    return resource;
  }

  protected ObjectPath getPath(ElementReference reference) {
    if (reference == null) return null;
    if (reference instanceof FolderReference) {
      ObjectPath path = ((FolderReference) reference).getPath();
      if (path != null) return path; // prefer the path held by the folder reference
    }
    // Other references, and folders without a path of their own, ask the service for their path.
    return remoteService.getPath(reference);
  }

}
