package at.faw.alfresco.ezuno.application.ui.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Helpers for tree paths.
 */
public class TreeUtil {

	private TreeUtil() {
	}

	/**
	 * Reduces a selection to the paths not below another selected path, so that an operation on
	 * a folder and on its content runs only once, on the folder. Order is kept and repeated paths
	 * are dropped; null gives an empty array.
	 */
	public static TreePath[] getCommonAncestors(TreePath[] paths) {
		List<TreePath> result = new ArrayList<TreePath>();
		if (paths != null) {
			for (TreePath path : paths) {
				if (path != null && !isBelowAny(path, paths)) {
					if (!result.contains(path)) {
						result.add(path);
					}
				}
			}
		}
		return result.toArray(new TreePath[result.size()]);
	}

	/**
	 * True when another of the paths is a proper ancestor of the path.
	 */
	private static boolean isBelowAny(TreePath path, TreePath[] paths) {
		for (TreePath other : paths) {
			if (other != null && !other.equals(path) && other.isDescendant(path)) {
				return true;
			}
		}
		return false;
	}
}
