/*
 * Two search depth values, FOLDER and TREE, that SearchQueries.setDepth passes to every query.
 */
package at.faw.alfresco.ezuno.model.remote.search;

public enum SearchDepth {
	 FOLDER,
	 TREE;
}
