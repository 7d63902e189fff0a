/*
 * A glazedlists Matcher seen as a Filter; create wraps any Matcher by delegation and returns null
 * for a null matcher.
 */
package at.faw.alfresco.ezuno.common.filter;

import ca.odell.glazedlists.matchers.Matcher;

public interface Filter<T> extends Matcher<T> {

	public static <T> Filter<T> create(final Matcher<T> matcher) {
		return matcher == null ? null : new Filter<T>() {
			@Override
			public boolean matches(T item) {
				return matcher.matches(item);
			}
		};
	}

}
