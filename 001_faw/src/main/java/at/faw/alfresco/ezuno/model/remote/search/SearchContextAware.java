/*
 * Interface for objects that hand out a SearchRootContext through getSearchRootContent.
 */
package at.faw.alfresco.ezuno.model.remote.search;

public interface SearchContextAware {

	SearchRootContext getSearchRootContent();
}
