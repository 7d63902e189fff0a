/*
 * Serves one fixed list as content for every filter.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import java.util.List;
import java.util.Objects;

public class ListContentProvider<T, F> extends AbstractContentProvider<List<T>, F> {

	private List<T> content;

	public ListContentProvider(List<T> content) {
		// A null list is rejected here; the same list instance is returned on every request.
		this.content = Objects.requireNonNull(content, "List content must not be null");
	}

	@Override
	protected List<T> doGetContent(F filter) {
		return content;
	}

}
