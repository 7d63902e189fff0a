/*
 * Contract for a search option: an id, query creation against a repository, availability that
 * defaults to true, and a message key made of "searchOption." plus the id, e.g.
 * "searchOption.FILE".
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.model.remote.RepositoryReference;

public interface SearchOption extends MessageSupport.MessageKeyAware {

	String getId();

	SearchQueries createQueries(RepositoryReference reference);
	
	default boolean isAvailable(RepositoryReference reference) {
		return true;
	}
	
	@Override
	default String getMessageKey() {
		return "searchOption." + getId();
	}
}
