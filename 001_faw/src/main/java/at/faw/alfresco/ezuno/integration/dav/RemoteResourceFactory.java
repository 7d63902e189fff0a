/*
 * Turns request paths into milton resources for the WebDAV drive through a Guava loading cache
 * keyed by ObjectPath, whose entries expire after being written. getResource first resolves the
 * leading segment through the drive's mapping or, when it looks like a UUID, through the
 * repository, then reads the cache. A miss builds the root resource, asks the registered
 * extensions, or queries the RemoteService and wraps the returned folder or document reference.
 * Misses are cached as absent until expiry. Resources call cache, uncache and createAndCache to
 * keep entries aligned after copy, move and delete, and consult the temporary-path filters.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.filter.LowercasePatternFilter;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.service.RemoteService;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.milton.http.ResourceFactory;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.Resource;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteResourceFactory implements ResourceFactory {

	private static final Logger logger = LoggerFactory.getLogger(RemoteResourceFactory.class);
	/**
	 * Values are Optional because a Guava loader may not return null; an absent value records a
	 * path known not to exist.
	 */
	private LoadingCache<ObjectPath, Optional<Resource>> cache;
	private DavDrive drive;
	/**
	 * Max-age given to non-collection resources; may be null.
	 */
	private Long maxAgeSeconds;
	private Filter<String> tempPathFilter;
	private Filter<String> shufflePathFilter;
	private Pattern uuidPattern;
	private ResourceFactoryExtensions extensions;

	public RemoteResourceFactory(DavDrive drive, long maxCacheSeconds, Long maxAgeSeconds) {
		this.drive = drive;
		// Entries expire maxCacheSeconds after each write, e.g. with 30 a cached miss is loaded
		// again from the repository after 30 seconds.
		cache = CacheBuilder.newBuilder().expireAfterWrite(maxCacheSeconds, TimeUnit.SECONDS)
				.build((new CacheLoader<ObjectPath, Optional<Resource>>() {
					@Override
					public Optional<Resource> load(ObjectPath key) throws Exception {
						Resource resource = RemoteResourceFactory.this.load(key);
						return Optional.fromNullable(resource);
					}
				}));
		this.maxAgeSeconds = maxAgeSeconds;
		// Matches a segment starting with a dot or wrapped in parentheses, e.g. "/docs/.lock" is
		// temporary.
		tempPathFilter = new LowercasePatternFilter("/\\(.*\\)|/._\\(.*\\)|/\\.|^\\.|^\\(.*\\)");
		// Pattern used to ignore files created by Shuffle
		shufflePathFilter = new LowercasePatternFilter(
				  "(.*/\\..*)"
				+ "|" + "(.*[a-f0-9]{8}+$)"
				+ "|" + "(.*\\.tmp$)"
				+ "|" + "(.*atmp[0-9]+$)"
				+ "|" + "(.*\\.wbk$)"
				+ "|" + "(.*\\.bak$)"
				+ "|" + "(.*\\~$)"
				+ "|" + "(.*backup.*\\.do[ct]{1}[x]?[m]?$)"
				+ "|" + "(.*\\.sb\\-\\w{8}\\-\\w{6}$)");
		
		uuidPattern = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f\u200C\u200B]{4}-[0-9a-f]{12}$");
		// Starts with an empty composite, so loading falls through to the remote service until
		// extensions are set.
		extensions = new ResourceFactoryExtensions(this);
	}

	public void setExtensions(ResourceFactoryExtensions extensions) {
		this.extensions = extensions;
	}

	public ResourceFactoryExtensions getExtensions() {
		return extensions;
	}

	public void setTempPathFilter(Filter<String> tempPathFilter) {
		this.tempPathFilter = tempPathFilter;
	}

	public void setShufflePathFilter(Filter<String> shufflePathFilter) {
		this.shufflePathFilter = shufflePathFilter;
	}

	public LoadingCache<ObjectPath, Optional<Resource>> getCache() {
		return cache;
	}

	public void cache(ObjectPath path, Resource resource) {
		if (logger.isDebugEnabled()) logger.debug("Cache {} with resource {}", path, resource);
		// A null path is ignored; a null resource is stored as absent, marking the path as
		// missing.
		if (path != null) {
			getCache().put(path, Optional.fromNullable(resource));
		}
	}

	public ObjectPath cache(PathResource parentResource, Resource resource) {
		if (parentResource != null && resource != null) {
			// The parent's path is copied so that appending the child name leaves the parent
			// unchanged; the new key is returned, or null when either argument is null.
			ObjectPath path = ObjectPath.copy(parentResource.getPath());
			path.append(resource.getName());
			cache(path, resource);
			return path;
		} else return null;
	}

	public void uncache(ObjectPath path) {
		if (logger.isDebugEnabled()) logger.debug("Uncache {}", path);
		if (path != null) {
			// Invalidating forces the next lookup of this path to run load again.
			getCache().invalidate(path);
		}
	}

	public void uncache(PathResource resource) {
		if (resource != null) {
			uncache(resource.getPath());
		}
	}

	public Resource lookup(PathResource parentResource, String childName) {
		if (parentResource != null && childName != null) {
			ObjectPath path = ObjectPath.copy(parentResource.getPath());
			path = path.append(childName);
			return lookup(path);
		} else return null;
	}

	public Resource lookup(ObjectPath path) {
		if (logger.isDebugEnabled()) logger.debug("Lookup {}", path);
		if (path != null) {
			// getUnchecked runs load on a miss, and an absent entry yields null; checked
			// exceptions thrown by load reach the caller wrapped by Guava in an unchecked
			// exception.
			return getCache().getUnchecked(path).orNull();
		} else {
			return null;
		}
	}

	public DavDrive getDrive() {
		return drive;
	}

	/**
	 * Check if a path denotes a temporary file
	 *
	 * @param path the path to check
	 * @return true if it is a temporary file
	 */
	public boolean isTemporary(ObjectPath path) {
		String item = path.toPathString();
		return tempPathFilter.matches(item) || shufflePathFilter.matches(item);
	}

	public boolean isShuffle(ObjectPath path) {
		String item = path.toPathString();
		return shufflePathFilter.matches(item);
	}

	@Override
	public Resource getResource(String host, String path) throws NotAuthorizedException, BadRequestException {
		// A blank path yields no resource; paths are resolved before the lookup, so cache keys are
		// resolved paths.
		ObjectPath objectPath = ObjectPath.trimToNull(path);
		if (objectPath == null) return null;
		objectPath = resolve(objectPath);
		Resource resource = lookup(objectPath);
		if (logger.isDebugEnabled()) logger.debug("Lookup path {} found {}", objectPath, resource);
		return resource;
	}

	protected ObjectPath resolve(ObjectPath path) {
		{
			// Handle alternate mapping of the drive.
			String root = path.getFirstSegment();
			if (root != null) {
				ObjectPath mappedPath = getDrive().getMapping().get(root);
				if (mappedPath != null) {
					// The mapped base path is copied and the remaining path after removeRoot is
					// appended, e.g. a mapping from "home" to /users/x turns /home/a into
					// /users/x/a.
					mappedPath = ObjectPath.copy(mappedPath).append(ObjectPath.copy(path).removeRoot());
					logger.debug("Resolve path {} to {}", path, mappedPath);
					return mappedPath;
				} else {
					// Handle absolute repository source path using UUID
					if (uuidPattern.matcher(root).matches()) {
						RemoteService remoteService = getDrive().getRemoteService();
						Identity identity = remoteService.getRepository().toIdentity(root);
						ElementReference reference = remoteService.exists(identity);
						if (reference != null) {
							mappedPath = remoteService.getPath(reference);
							if (mappedPath != null) {
								mappedPath = ObjectPath.copy(mappedPath).append(ObjectPath.copy(path).removeRoot());
								logger.debug("Resolve path {} to {}", path, mappedPath);
								return mappedPath;
							}
						}
					}
				}
			}
		}
		return path;
	}

	protected Resource load(ObjectPath path) throws NotAuthorizedException, BadRequestException {
		if (logger.isDebugEnabled()) logger.debug("Load {}", path);
		// The root path always gets a new RootResource, without consulting extensions or the
		// repository.
		if (path.isRoot()) {
			return new RootResource(this);
		}
		// Extensions take precedence over the repository; the first non-null answer wins.
		Resource resource = getExtensions().load(path);
		if (resource != null) return resource;
		ElementReference reference = getDrive().getRemoteService().exists(path);
		// create gives null for a missing, virtual or unsupported reference, which the cache then
		// stores as absent.
		return create(path, reference);
	}

	public ReferenceResource createAndCache(PathResource parentResource, ElementReference reference) {
		if (parentResource != null && reference != null) {
			ObjectPath path = parentResource.getPath().clone();
			path.append(reference.getName());
			ReferenceResource resource = create(path, reference);
			// When no resource can be built the path is invalidated instead, so an earlier entry
			// is not served.
			if (resource != null) {
				cache(path, resource);
			} else {
				uncache(path);
			}
			return resource;
		}
		return null;
	}

	public ReferenceResource createAndCache(ObjectPath path, ElementReference reference) {
		ReferenceResource resource = create(path, reference);
		if (resource != null) {
			cache(path, resource);
		} else {
			uncache(path);
		}
		return resource;
	}

	public ReferenceResource create(ObjectPath path, ElementReference reference) {
		// Virtual references are never exposed; only folder and document references become
		// resources, and anything else yields null.
		if (reference != null && !reference.isVirtual()) {
			if (reference instanceof FolderReference) {
				return new FolderReferenceResource(this, (FolderReference) reference, path);
			} else if (reference instanceof DocumentReference) {
				return new FileReferenceResource(this, (DocumentReference) reference, path);
			}
		}
		return null;
	}

	/**
	 * Creates a resource to manage local temporary files
	 *
	 * @param path the internal remote path to the resource
	 * @param file the existing file
	 * @return the managed resource for path or null if file is null
	 */
	protected TempResource create(ObjectPath path, File file) {
		if (file == null) return null;
		if (file.isDirectory()) {
			return new FolderTempResource(this, file, path);
		} else {
			return new FileTempResource(this, file, path);
		}
	}

	public Long getMaxAgeSeconds(ReferenceResource resource) {
		// Collections get no max-age; every other resource gets the configured value, which may
		// itself be null.
		if (resource instanceof CollectionResource) return null;
		return maxAgeSeconds;
	}

	public Long getMaxAgeSeconds() {
		return maxAgeSeconds;
	}

	public void setMaxAgeSeconds(Long maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}
}
