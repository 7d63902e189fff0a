/*
 * Adapts a remote ElementReference to a milton WebDAV resource: name, id and dates come from the
 * held reference, and per-method rules narrow what the drive's security manager allows. Copy and
 * move go through the drive's RemoteService, refuse an existing target, and rename the result when
 * its name differs. The factory's cache entry is then swapped, and this instance adopts the new
 * reference and path in place. Delete adds the temporary aspect on temporary paths and drops the
 * cache entry even when it fails. Locking delegates to the drive's LockManager and fails with a
 * precondition error when there is none.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.application.actions.Cancellable;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitorAdapter;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import io.milton.http.Auth;
import io.milton.http.LockInfo;
import io.milton.http.LockManager;
import io.milton.http.LockResult;
import io.milton.http.LockTimeout;
import io.milton.http.LockToken;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.CopyableResource;
import io.milton.resource.DeletableResource;
import io.milton.resource.GetableResource;
import io.milton.resource.LockableResource;
import io.milton.resource.MoveableResource;
import io.milton.resource.PropFindableResource;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReferenceResource extends RemoteResource implements CopyableResource, DeletableResource, MoveableResource, PropFindableResource, LockableResource, Cancellable, GetableResource {
	private static final Logger logger = LoggerFactory.getLogger(ReferenceResource.class);
	
	/**
	 * Current remote state; replaced through update after a move, a copy or an aspect change, so
	 * this instance keeps answering without reloading.
	 */
	private ElementReference reference;

	public ReferenceResource(RemoteResourceFactory factory, ElementReference reference, ObjectPath path) {
		super(factory, path);
		setReference(reference);
	}
	
	/**
	 * Reference and path are replaced together so that the name, id and cache path this object
	 * reports stay consistent.
	 */
	protected void update(ElementReference reference, ObjectPath path) {
		setReference(reference);
		setPath(path);
	}

	/**
	 * @return the reference
	 */
	protected ElementReference getReference() {
		return reference;
	}

	/**
	 * @param reference the reference to set
	 */
	protected void setReference(ElementReference reference) {
		this.reference = reference;
	}

	/**
	 * @see io.milton.resource.Resource#getUniqueId()
	 */
	@Override
	public String getUniqueId() {
		return getReference().getIdentity().getIdPart();
	}

	/**
	 * @see io.milton.resource.Resource#getName()
	 */
	@Override
	public String getName() {
		return getReference().getName();
	}

	/**
	 * @see io.milton.resource.Resource#getModifiedDate()
	 */
	@Override
	public Date getModifiedDate() {
		return getReference().getModifiedDate().getTime();
	}

	/**
	 * @see io.milton.resource.Resource#getCreateDate()
	 */
	@Override
	public Date getCreateDate() {
		return reference.getCreateDate().getTime();
	}

	@Override
	public boolean authorise(Request request, Request.Method method, Auth auth) {
		// The security manager decides first; only when it allows the request do the rules below
		// narrow it, e.g. MOVE on a non-movable reference is refused even for an authorised user.
		if (!super.authorise(request, method, auth)) return false;
		switch (method) {
			case COPY:
				return getReference().isCopyable();
			case DELETE:
				return isUpdatable();
			case LOCK:
				return isUpdatable();
			case UNLOCK:
				return isUpdatable();
			case MOVE:
				return getReference().isMovable();
			case POST:
				return isUpdatable();
			case PUT:
				return isUpdatable();
			default:
				// Write methods require an updatable reference, everything else is allowed
				return method.isWrite ? isUpdatable() : true;
		}
	}

	protected boolean isUpdatable() {
		// A reference counts as updatable only when its remote flag allows it and it is not
		// checked out; a checked-out element therefore blocks DELETE, LOCK, UNLOCK, POST, PUT and
		// every other write method.
		if (!getReference().isUpdatable()) return false;
		if (CheckOutSupport.isCheckedOut(getReference())) return false;
		return true;
	}

	@Override
	public void moveTo(CollectionResource parent, String name) throws ConflictException, NotAuthorizedException, BadRequestException {
		// Only this factory's folder resources are accepted as destinations; any other collection
		// raises a RuntimeException, not a WebDAV error.
		if (parent instanceof FolderReferenceResource) {
			// Resource from our store
			FolderReferenceResource targetParentResource = (FolderReferenceResource) parent;
			RemoteService remoteService = getFactory().getDrive().getRemoteService();

			// Check if the target already exists
			ObjectPath targetParentPath = targetParentResource.getPath().clone();
			ObjectPath targetPath = targetParentPath.clone().append(name);
			// exists(path) returns the element or null, so a non-null result means the target name
			// is already taken.
			if (remoteService.exists(targetPath) != null) {
				throw new ConflictException("Cannot move resource to " + targetPath + " because it already exists");
			}
			ElementReference reference = null;
			ObjectPath sourceParentPath = getPath().clone().removeTail();
			// Same parent means a pure rename, e.g. /a/b.txt to /a/c.txt; otherwise the element is
			// moved and then renamed if it kept another name.
			if (sourceParentPath.equals(targetParentPath)) {
				reference = remoteService.rename(getReference(), name);
			} else {
				List<ElementReference> result = remoteService.moveReference(targetParentResource.getReference(), getReference());
				// An empty result list from the move is treated as failure; only the first
				// returned reference is used.
				if (result.isEmpty()) {
					throw new ConflictException("Failed to move resource to " + targetPath);
				}
				reference = result.iterator().next();
				// The comparison ignores case, so a move from "Report.doc" to "report.doc" skips
				// the rename.
				if (!reference.getName().equalsIgnoreCase(name)) {
					reference = getFactory().getDrive().getRemoteService().rename(reference, name);
				}
			}

			// Replace this instance to rely on internal state (no need to refresh the reference)
			getFactory().uncache(this);
			ReferenceResource resource = getFactory().createAndCache(targetParentResource, reference);
			update(resource.getReference(), resource.getPath());
		} else {
			throw new RuntimeException("Destination is an unknown type. Must be a FolderRemoteResource, is a: " + parent.getClass());
		}
	}

	@Override
	public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
		RemoteService remoteService = getFactory().getDrive().getRemoteService();
		ElementReference reference = getReference();
		// An element already gone remotely counts as deleted: the cache entry is dropped and no
		// error is raised.
		if (!remoteService.exists(reference)) {
			getFactory().uncache(getPath());
			return;
		}
		// Paths matched by the factory's temporary filters receive the temporary aspect first; the
		// updated reference is adopted and re-cached before the delete.
		if (getFactory().isTemporary(getPath()) && !reference.hasAspect("P:sys:temporary")) {
			// Add temporary aspect
			reference = remoteService.addAspect(reference, "P:sys:temporary");
			update(reference, getPath());
			getFactory().cache(getPath(), this);
		}
		try {
			remoteService.delete(reference);
		} catch( Exception e ) {
			throw new ConflictException(this);
		} finally {
			getFactory().uncache(getPath());
		}
	}

	@Override
	public void copyTo( CollectionResource parent, String name) throws NotAuthorizedException, BadRequestException, ConflictException {
		if (parent instanceof FolderReferenceResource) {
			// Resource from our store
			FolderReferenceResource targetParentResource = (FolderReferenceResource) parent;
			RemoteService remoteService = getFactory().getDrive().getRemoteService();

			// Check if the target already exists
			ObjectPath targetParentPath = targetParentResource.getPath().clone();
			ObjectPath targetPath = targetParentPath.clone().append(name);
			if (remoteService.exists(targetPath) != null) {
				throw new ConflictException("Cannot copy resource to " + targetPath + " because it already exists");
			}

			// The monitor forwards cancellation to isCancelled, which here always returns false,
			// so a copy is never aborted.
			List<ElementReference> result = remoteService.copyReference(targetParentResource.getReference(), new ProgressMonitorAdapter() {
				@Override
				public boolean isCancelled() {
					return ReferenceResource.this.isCancelled();
				}
			}, getReference());
			// An empty result list means the copy failed; only the first returned reference is
			// used.
			if (result.isEmpty()) {
				throw new ConflictException("Failed to copy resource to " + targetPath);
			}

			// Replace this instance to rely on internal state (no need to refresh the reference)
			ElementReference reference=  result.iterator().next();
			// A copy that came back under another name (case ignored) is renamed to the requested
			// one.
			if (!reference.getName().equalsIgnoreCase(name)) {
				reference = getFactory().getDrive().getRemoteService().rename(reference, name);
			}
			getFactory().uncache(this);
			ReferenceResource resource = getFactory().createAndCache(targetParentResource, reference);
			update(resource.getReference(), resource.getPath());
		} else {
			throw new RuntimeException("Destination is an unknown type. Must be a FolderRemoteResource, is a: " + parent.getClass());
		}
	}

	@Override
	public boolean isCancelled() {
		// Operations cannot be cancelled.
		return false;
	}

	@Override
	public LockResult lock(LockTimeout timeout, LockInfo lockInfo) throws NotAuthorizedException {
		LockManager manager = getDrive().getLockManager();
		if (manager != null) {
			// The lock owner is the string form of the security manager's authenticate(null)
			// result, and an existing token for this resource is refreshed instead of a second
			// lock being taken.
			lockInfo.lockedByUser = getDrive().getSecurityManager().authenticate(null).toString();
			LockToken token = manager.getCurrentToken(this);
			if (token == null) {
				return manager.lock(timeout, lockInfo, this);
			} else {
				return manager.refresh(token.tokenId, timeout, this);
			}
		} else {
			// Without a lock manager, locking reports PRECONDITION_FAILED instead of throwing;
			// refreshLock does the same below.
			return LockResult.failed(LockResult.FailureReason.PRECONDITION_FAILED);		
		}
	}

	@Override
	public LockResult refreshLock(String token, LockTimeout timeout) throws NotAuthorizedException {
		LockManager manager = getDrive().getLockManager();
		if (manager != null) {
			return manager.refresh(token, timeout, this);
		} else {
			return LockResult.failed(LockResult.FailureReason.PRECONDITION_FAILED);		
		}
	}

	@Override
	public void unlock(String tokenId) throws NotAuthorizedException {
		LockManager manager = getDrive().getLockManager();
		// Unlocking silently does nothing when no lock manager is configured.
		if (manager != null) {
			manager.unlock(tokenId, this);
		}
	}

	@Override
	public LockToken getCurrentLock() {
		LockManager manager = getDrive().getLockManager();
		if (manager != null) {
			return manager.getCurrentToken(this);
		} else {
			logger.warn("getCurrentLock called, but no lock manager: " + getName());
			return null;
		}
	}

	@Override
	public Long getMaxAgeSeconds(Auth auth) {
		// The factory returns null for collections, so folders get no max-age while other
		// resources share one value.
		return getFactory().getMaxAgeSeconds(this);
	}
}
