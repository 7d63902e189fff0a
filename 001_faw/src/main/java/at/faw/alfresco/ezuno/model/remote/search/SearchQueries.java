package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Ordered container of search queries whose setters pass one value to every query and return this
 * for chaining. map hands the underlying list to a function, and matches tests an element against
 * every query's filter.
 */
public class SearchQueries {

	private List<SearchQuery> queries = new ArrayList<SearchQuery>();

	public SearchQueries addQuery(SearchQuery query) {
		queries.add(query);
		return this;
	}

	/**
	 * Appends the other container's queries in their order. The query objects themselves are
	 * shared, so later setters on either container reach them.
	 */
	public SearchQueries addQueries(SearchQueries queries) {
		queries.forEach(q -> this.queries.add(q));
		return this;
	}

	public SearchQueries setText(String text) {
		queries.forEach(q -> q.setText(text));
		return this;
	}

	public SearchQueries setRoot(Identity root) {
		queries.forEach(q -> q.setRoot(root));
		return this;
	}

	public SearchQueries addWheres(String... wheres) {
		queries.forEach(q -> q.addWheres(wheres));
		return this;
	}

	public SearchQueries addJoins(SearchJoin... joins) {
		queries.forEach(q -> q.addJoins(joins));
		return this;
	}

	public SearchQueries addProperties(List<PropertyType> properties) {
		queries.forEach(q -> q.addProperties(properties));
		return this;
	}
	
	public SearchQueries setDepth(SearchDepth depth) {
		queries.forEach(q -> q.setDepth(depth));
		return this;
	}
	
	public SearchQueries forEach(Consumer<? super SearchQuery> consume) {
		queries.forEach(q -> consume.accept(q));
		return this;
	}
	
	/**
	 * The function receives the live list, not a copy, so any changes it makes alter this
	 * container.
	 */
	public <T> T map(Function<List<SearchQuery>, T> function) {
		return function.apply(queries);	
	}
	
	/**
	 * Every non-null filter must accept the reference. Queries without a filter are skipped, and
	 * an empty container matches everything.
	 */
	public boolean matches(ElementReference reference) {
		for (SearchQuery query : queries) {
			Filter<ElementReference> filter = query.getFilter();
			if (filter != null && !filter.matches(reference)) {
				return false;
			}
		}
		return true;
	}
}
