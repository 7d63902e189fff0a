package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.application.ui.provider.ReferenceContentProvider;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.ReferencePathData;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.paging.CompoundPageIterator;
import at.faw.alfresco.ezuno.model.paging.EmptyPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.query.QueryParameters;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Support operation regarding repository models.
 */
public class RepositorySupport {
	/**
	 * Get all children for the passed reference in default size.
	 * 
	 * @param remoteService Remoteservice to perform operation with.
	 * @param reference reference to iterate.
	 * @param properties columns to fetch.
	 * 
	 * @return NodeIterator iterator.
	 */
	public static PageIterator<ElementReference> getChildren(RemoteService remoteService, ElementReference reference,
			List<PropertyType> properties) {
		// Links are followed by default.
		return getChildren(remoteService, reference, properties, true);
	}

	/**
	 * Get all children for the passed reference in default size.
	 * 
	 * @param remoteService Remoteservice to perform operation with.
	 * @param reference reference to iterate.
	 * @param properties columns to fetch.
	 * @param follow true to resolve links, false to iterate the link itself.
	 * 
	 * @return NodeIterator iterator.
	 */
	public static PageIterator<ElementReference> getChildren(RemoteService remoteService, ElementReference reference,
			List<PropertyType> properties, boolean follow) {
		// Never returns null; a null reference lists nothing.
		if (reference == null) {
			return new EmptyPageIterator<ElementReference>();
		}

		if (reference instanceof SearchReference) {
			// Query results come first, followed by the search folder's own stored children.
			CompoundPageIterator<ElementReference> iterator = new CompoundPageIterator<>();

			SearchReference searchReference = (SearchReference) reference;

			// An invalid search still lists the stored children.
			if (searchReference.isValidSearch()) {
				QueryLanguage language = searchReference.getQueryLanguage();

				// for cmis queries use the registered query.
				if (QueryLanguage.CMIS == language) {
					// CMIS queries run with default parameters, so the requested properties apply
					// only to FTS searches.
					QueryParameters parameters = new QueryParameters();

					iterator.add(remoteService.query(searchReference.getQuery(), parameters));
				} else if (QueryLanguage.FTS == language) {
					SearchContext context = searchReference.createSearchContext();
					SearchQueries queries = context.createQueries(remoteService.getRepository());

					queries.addProperties(properties);

					iterator.add(remoteService.search(queries));
				}
			}

			iterator.add(remoteService.getChildren(searchReference));

			return iterator;
		}

		// A content provider replaces the repository listing and takes precedence over link
		// resolution.
		if (reference instanceof FolderReference) {
			ReferenceContentProvider provider = ((FolderReference) reference).getContentProvider();

			if (provider != null) {
				return (PageIterator) provider.getContent(properties);
			}
		}

		// Resolves one link only: the recursive call passes follow=false, so a link to a link, or
		// a link cycle, cannot recurse endlessly.
		if (follow && Links.isFolderLink(reference)) {
			// resolve folder links.
			reference = remoteService.lookup(Links.getDestination(reference));

			return getChildren(remoteService, reference, properties, false);
		}

		return remoteService.getChildren(reference);
	}

	/**
	 * Creates an ObjectPath from the passed tree path.
	 * 
	 * @param remoteService RemoteService instance.
	 * @param path Tree path.
	 * @param resolve resolve references.
	 * 
	 * @return object path.
	 */
	public static ObjectPath getPath(RemoteService remoteService, TreePath path, boolean resolve) {
		return getPath(remoteService, path, resolve, false);
	}

	/**
	 * Creates an ObjectPath from the passed tree path.
	 * 
	 * @param remoteService RemoteService instance.
	 * @param path Tree path.
	 * @param resolve resolve references.
	 * @param follow follow reference.
	 * 
	 * @return object path.
	 */
	public static ObjectPath getPath(RemoteService remoteService, TreePath path, boolean resolve, boolean follow) {
		// Returns null for a null path, missing references or an unsupported parent type.
		if (path == null) {
			return null;
		}

		// target reference
		ElementReference reference = NodeUtils.getReference(path);

		if (reference == null) {
			return null;
		}

		// Folders carry their own path, so no parent is needed.
		if (reference instanceof FolderReference) {
			return new ObjectPath(((FolderReference) reference).getPath());
		}

		TreePath parentPath = path.getParentPath();
		ElementReference parentReference = NodeUtils.getReference(parentPath);

		if (parentReference == null) {
			return null;
		}

		// Following a link takes precedence over resolve and always costs a remote lookup.
		if (reference.isLink() && follow) {
			// dereference
			reference = remoteService.getElementReference(Links.getDestination(reference));

			// lookup path
			return remoteService.getPath(reference);
		}

		// Children of links, searches and provider folders do not live under the parent's path, so
		// the path is looked up remotely when resolve is set.
		if (parentReference.isLink() && resolve) {
			// lookup reference
			return remoteService.getPath(reference);
		}

		if (parentReference instanceof SearchReference && resolve) {
			// lookup reference
			return remoteService.getPath(reference);
		}

		if (parentReference instanceof FolderReference) {
			FolderReference parentFolderReference = (FolderReference) parentReference;

			if (resolve && parentFolderReference.getContentProvider() != null) {
				// lookup path for hidden references.
				return remoteService.getPath(reference);
			}

			// resolve cheap.
			ObjectPath targetPath = new ObjectPath(((FolderReference) parentReference).getPath());
			// Cheap path: the parent's path plus the element name, with no remote call.
			targetPath.append(reference.getName());
			// keep original reference for future operations
			ReferencePathData.putReference(targetPath, reference);

			// The returned path carries the original reference for later use.
			return targetPath;
		}

		// unsupported - depict null
		return null;
	}
}
