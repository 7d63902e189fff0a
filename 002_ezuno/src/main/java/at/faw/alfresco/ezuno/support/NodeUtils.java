/*
 * Helpers for walking an Alfresco folder tree and for turning arbitrary text into a usable node
 * name. The walk lists each parent's children page by page through the file folder service, sorted
 * by the folder flag and then by name. It hands each child to a caller's Visitor, recurses when
 * the visitor asks, and then reports the child as finished. A chain of Visit objects mirrors the
 * path from the root and carries the depth plus any per-node data the visitor stores.
 */
package at.faw.alfresco.ezuno.support;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class NodeUtils {

	/**
	 * Each pair maps a character to its replacement, and all nine become underscores.
	 */
	static final String[][] NODENAME_CHARS_MAP = {
		{"\\", "_"}, {"/", "_"}, {"*", "_"}, {"|", "_"},
		{":", "_"}, {"\"", "_"}, {"<", "_"}, {">", "_"}, {"?", "_"}
	};
	
	public static final QName SORT_QNAME_NODE_TYPE = QName.createQName("", "TYPE");
	public static final QName SORT_QNAME_NODE_IS_FOLDER = QName.createQName("", "IS_FOLDER");
	
	/**
	 * Shared by every listing call and filled once in the static block below. Order matters: the
	 * folder flag is compared before the name.
	 */
	private static final List<Pair<QName, Boolean>> SORT_ORDER_DEFAULT = new ArrayList<Pair<QName, Boolean>>(2);
	
	static {
		SORT_ORDER_DEFAULT.add(new Pair<QName, Boolean>(SORT_QNAME_NODE_IS_FOLDER, true));
		SORT_ORDER_DEFAULT.add(new Pair<QName, Boolean>(ContentModel.PROP_NAME, true));
	}
	
	public static String toNodeName(String name) {
		if (name == null) {
			return "unknown";
		}
		String result = name.trim();
		for (int i = 0; i < NODENAME_CHARS_MAP.length; ++i) {
			result = result.replace(NODENAME_CHARS_MAP[i][0], NODENAME_CHARS_MAP[i][1]);
		}
		// Trimming runs before this check, so " a:b?. " becomes "a_b_". Only one trailing dot is
		// removed, so "x.." gives "x.".
		if (result.endsWith(".")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static <T> void iterateFilesAndFolders(FileFolderService fileFolderService, NodeRef rootNodeRef, Visitor<T> visitor) {
		iterate(fileFolderService, rootNodeRef, true, true, 50, visitor, new Visit<T>());
	}
	
	public static <T> void iterateFolders(FileFolderService fileFolderService, NodeRef rootNodeRef, Visitor<T> visitor) {
		iterate(fileFolderService, rootNodeRef, false, true, 50, visitor, new Visit<T>());
	}
	
	public static <T> void iterate(FileFolderService fileFolderService, NodeRef parentNode, boolean files, boolean folders, int batchSize, Visitor<T> visitor, Visit<T> visit) {
		// Paging is by offset. With batchSize 50, the requests use skip 0, 50, 100 and so on until
		// hasMoreItems reports false.
		int skip = 0;
		PagingRequest pagingRequest = new PagingRequest(skip, batchSize);
		while (pagingRequest != null) {
			PagingResults<FileInfo> pagingResults = fileFolderService.list(parentNode, files, folders, null, SORT_ORDER_DEFAULT, pagingRequest);
			for (FileInfo fileInfo : pagingResults.getPage()) {
				Visit<T> nextVisit = new Visit<T>(visit);
				// Returning true descends into this child with the same filters and batch size
				// before visited runs. So visited sees a node only after its whole subtree, and
				// the recursion depth follows the tree depth.
				if (visitor.visit(fileInfo, nextVisit)) {
					iterate(fileFolderService, fileInfo.getNodeRef(), files, folders, batchSize, visitor, nextVisit);
				}
				visitor.visited(fileInfo, nextVisit);
			}
			if (pagingResults.hasMoreItems()) {
				skip += batchSize;
				pagingRequest = new PagingRequest(skip, batchSize);
			} else {
				pagingRequest = null;
			}
		}
	}
	
	public static interface Visitor<T> {
		
		boolean visit(FileInfo fileInfo, Visit<T> visit);
		void visited(FileInfo fileInfo, Visit<T> visit);
		
	}
	
	public static class Visit<T> {
		private int level;
		private T data;
		private Visit<T> parent;
		
		public Visit() {
			this(null);
		}
		
		public Visit(Visit<T> parent) {
			this.parent = parent;
			// The root Visit is level 0, its children are level 1 and its grandchildren level 2.
			this.level = parent == null ? 0 : parent.getLevel() + 1;
		}
		
		public int getLevel() {
			return level;
		}
		
		public Visit<T> getParent() {
			return parent;
		}
		
		public void setData(T data) {
			this.data = data;
		}
		
		public T getData() {
			return data;
		}
	}

}
