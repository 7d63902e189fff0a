package at.faw.alfresco.ezuno.common.tree;

import at.faw.alfresco.ezuno.application.ui.tree.LazyTreeNode;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Site;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers for the trees of the navigator and the explorer, whose nodes are {@link Node}s
 * with repository data (element references, sites ...).
 */
public class NodeUtils {

	private NodeUtils() {
	}

	/**
	 * @return the node at the end of the path or null if there is none.
	 */
	public static Node<?> getNode(TreePath path) {
		return getNode(path, Node.class);
	}

	/**
	 * @return the node at the end of the path if it is of the type, else null.
	 */
	public static <N> N getNode(TreePath path, Class<N> type) {
		if (path == null) {
			return null;
		}
		Object component = path.getLastPathComponent();
		return type.isInstance(component) ? type.cast(component) : null;
	}

	/**
	 * @return the data of the node if it is of the type, else null.
	 */
	public static <R> R getData(Node<?> node, Class<R> type) {
		if (node == null) {
			return null;
		}
		Object data = node.getData();
		return type.isInstance(data) ? type.cast(data) : null;
	}

	public static ElementReference getReference(TreePath path) {
		return getData(getNode(path), ElementReference.class);
	}

	public static ElementReference getReference(Node<?> node) {
		return getData(node, ElementReference.class);
	}

	public static <R extends ElementReference> R getReference(TreePath path, Class<R> type) {
		return getData(getNode(path), type);
	}

	public static FolderReference getFolderReference(TreePath path) {
		return getData(getNode(path), FolderReference.class);
	}

	public static FolderReference getFolderReference(Node<?> node) {
		return getData(node, FolderReference.class);
	}

	public static boolean isFolderReference(TreePath path) {
		return getFolderReference(path) != null;
	}

	public static DocumentReference getDocumentReference(TreePath path) {
		return getData(getNode(path), DocumentReference.class);
	}

	/**
	 * @return the references of the paths; paths without one are left out.
	 */
	public static ElementReference[] getReferences(TreePath[] paths) {
		return getReferences(paths, ElementReference.class);
	}

	public static DocumentReference[] getDocumentReferences(TreePath[] paths) {
		return getReferences(paths, DocumentReference.class);
	}

	/**
	 * @return the references of the type at the ends of the paths; other paths are left out.
	 */
	@SuppressWarnings("unchecked")
	public static <R extends ElementReference> R[] getReferences(TreePath[] paths, Class<R> type) {
		List<R> references = new ArrayList<>();
		if (paths != null) {
			for (TreePath path : paths) {
				R reference = getReference(path, type);
				if (reference != null) {
					references.add(reference);
				}
			}
		}
		return references.toArray((R[]) Array.newInstance(type, references.size()));
	}

	/**
	 * @return the nearest folder on the path (its end first) with the path to it, or null.
	 */
	public static Pair<FolderReference, TreePath> getAncestorFolderReference(TreePath path) {
		for (TreePath current = path; current != null; current = current.getParentPath()) {
			FolderReference folder = getFolderReference(current);
			if (folder != null) {
				return Pair.of(folder, current);
			}
		}
		return null;
	}

	/**
	 * @return the site of the nearest node on the path (its end first) that holds a site, or null.
	 */
	public static Site getSite(TreePath path) {
		for (TreePath current = path; current != null; current = current.getParentPath()) {
			Site site = getData(getNode(current), Site.class);
			if (site != null) {
				return site;
			}
		}
		return null;
	}

	/**
	 * Tells if the element at the end of the path is shown below its primary parent, i.e. the
	 * folder at the parent path.
	 */
	public static Condition isPrimaryParent(TreePath path) {
		ElementReference reference = getReference(path);
		if (reference == null || path.getParentPath() == null) {
			return Condition.UNDEFINED;
		}
		return reference.isPrimaryParent(getFolderReference(path.getParentPath()));
	}

	/**
	 * Two references are equal if they stand for the same element, whatever the version.
	 */
	public static boolean isEqual(ElementReference a, ElementReference b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.getIdentity() == null) {
			return false;
		}
		return a.getIdentity().isEqualIdPart(b.getIdentity());
	}

	/**
	 * @return false for a lazy node whose children are not loaded, else true.
	 */
	public static boolean isLoaded(TreeNode node) {
		return !(node instanceof LazyTreeNode) || ((LazyTreeNode) node).isLoaded();
	}

	/**
	 * Searches the node and its loaded descendants, depth first, for the element.
	 * 
	 * @return the first node that holds the element, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Node<T> findNode(Node<T> node, ElementReference reference) {
		if (node == null || reference == null) {
			return null;
		}
		if (isEqual(getReference(node), reference)) {
			return node;
		}
		Enumeration<TreeNode> children = node.children();
		while (children.hasMoreElements()) {
			TreeNode child = children.nextElement();
			if (child instanceof Node) {
				Node<T> found = findNode((Node<T>) child, reference);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * @return the path of the folder, for other elements the path of the folder they are in, or
	 *         null if the element has no path.
	 */
	public static ObjectPath getFolderPath(RemoteService remoteService, ElementReference reference) {
		if (reference == null) {
			return null;
		}
		if (reference instanceof FolderReference && ((FolderReference) reference).getPath() != null) {
			return ((FolderReference) reference).getPath();
		}
		ObjectPath path = remoteService.getPath(reference);
		if (path == null || reference instanceof FolderReference) {
			return path;
		}
		return path.getParent();
	}

	/**
	 * @return the element at the path if it is of the type, else null.
	 */
	public static <R extends ElementReference> R getReference(RemoteService remoteService, Class<R> type, ObjectPath path) {
		ElementReference reference = remoteService.getElementAtPath(path);
		return type.isInstance(reference) ? type.cast(reference) : null;
	}
}
