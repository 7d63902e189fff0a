/*
 * Matches elements against a free-text query using glazedlists text matching. The constructor
 * turns " AND " into a space, splits the query into SearchTerm objects with its own parser, and
 * normalizes them. It then builds one TextSearchStrategy for each term. matches passes the terms,
 * the strategies and the filterator's text for the element to TextMatchers. Everything is fixed at
 * construction. Equality and hashing depend on mode, strategy and the set of terms, not on the
 * filterator.
 */
package at.faw.alfresco.ezuno.common.filter;

import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.impl.filter.SearchTerm;
import ca.odell.glazedlists.impl.filter.TextMatchers;
import ca.odell.glazedlists.impl.filter.TextSearchStrategy;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.TextMatcherEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TermMatcher<E> implements Matcher<E> {
	public static final String AND = " AND ";
	public static final String OR = " OR ";

	private final TextFilterator<? super E> filterator;
	private final int mode;
	private final Object strategy;
	private final SearchTerm<E>[] searchTerms;
	private final TextSearchStrategy[] filterStrategies;
	/**
	 * The same list is passed to every matches call, as the list that holds the element's filter
	 * strings.
	 */
	private final List<String> filterStrings = new ArrayList<String>();

	public TermMatcher(String text, TextFilterator<? super E> filterator) {
		// The replacement is case-sensitive: " AND " becomes a space, so it separates terms
		// instead of being searched for, while " and " stays a term. It needs a space on each
		// side, so a leading "AND " is kept.
		text = StringUtils.replace(text, AND, " ");
		this.filterator = filterator;
		this.mode = 0;
		this.strategy = TextMatcherEditor.NORMALIZED_STRATEGY;
		// Terms are normalized before the strategy array is sized, so filterStrategies[i] always
		// belongs to searchTerms[i].
		this.searchTerms = TextMatchers.normalizeSearchTerms(parse(text), (TextSearchStrategy.Factory) strategy);
		this.filterStrategies = new TextSearchStrategy[searchTerms.length];
		for (int i = 0; i < searchTerms.length; i++) {
			final SearchTerm<E> searchTerm = searchTerms[i];
			// required terms use search mode 3, all others the matcher's mode
			final int searchTermMode = searchTerm.isRequired() ? 3 : mode;
			filterStrategies[i] = selectTextSearchStrategy(searchTerm, searchTermMode,
					(TextSearchStrategy.Factory) strategy);
		}
	}

	public int getMode() {
		return mode;
	}

	public Object getStrategy() {
		return strategy;
	}

	public SearchTerm<E>[] getSearchTerms() {
		return searchTerms;
	}

	public String[] getSearchTermStrings() {
		final String[] strings = new String[searchTerms.length];
		for (int i = 0; i < searchTerms.length; i++)
			strings[i] = searchTerms[i].getText();
		return strings;
	}

	@Override
	public boolean matches(E element) {
		return TextMatchers.matches(filterStrings, filterator, searchTerms, filterStrategies, element);
	}

	protected TextSearchStrategy selectTextSearchStrategy(SearchTerm<E> filter, int mode,
			TextSearchStrategy.Factory strategy) {
		// The factory builds the strategy from the mode and the term's text, and the subtext is
		// then set to that same text.
		final TextSearchStrategy result = strategy.create(mode, filter.getText());
		result.setSubtext(filter.getText());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final TermMatcher that = (TermMatcher) o;
		// Terms are compared as sets, so their order and repeats do not count.
		final Set<SearchTerm> thisSearchTerms = new HashSet<SearchTerm>(Arrays.asList(searchTerms));
		final Set<SearchTerm> thatSearchTerms = new HashSet<SearchTerm>(Arrays.asList(that.getSearchTerms()));

		if (mode != that.getMode())
			return false;
		if (!thisSearchTerms.equals(thatSearchTerms))
			return false;
		if (!strategy.equals(that.getStrategy()))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mode;
		result = 31 * result + strategy.hashCode();
		// Hashes the same set of terms that equals compares, so equal matchers get equal hash
		// codes.
		result = 31 * result + new HashSet<SearchTerm<E>>(Arrays.asList(searchTerms)).hashCode();
		return result;
	}

	/**
	 * Reads one character at a time. Outside a term, "-" sets negated, "=" sets required, a quote
	 * opens a quoted term, whitespace clears those flags, and any other character starts a term.
	 * For example, -foo ="bar baz" qux yields foo negated, "bar baz" required with its inner space
	 * kept, and qux plain.
	 */
	protected SearchTerm<E>[] parse(String text) {
		final List<SearchTerm<E>> searchTerms = new ArrayList<SearchTerm<E>>();
		StringBuilder currentSearchTerm = new StringBuilder();
		boolean negated = false;
		boolean required = false;
		boolean currentTermStarted = false;
		boolean currentTermIsQuoted = false;
		for (int i = 0, n = text.length(); i < n; i++) {
			final char c = text.charAt(i);
			if (currentTermStarted) {
				// A quote ends any term, quoted or not, so ab"cd splits into ab and cd. Whitespace
				// ends only unquoted terms, and inside a term "-" and "=" are ordinary characters.
				final boolean endCurrentTerm = c == '"' || !currentTermIsQuoted && Character.isWhitespace(c);
				if (endCurrentTerm) {
					// An empty pair of quotes adds no term, but its flags are still cleared.
					if (currentSearchTerm.length() > 0)
						searchTerms.add(new SearchTerm(currentSearchTerm.toString(), negated, required, null));
					currentSearchTerm = new StringBuilder();
					currentTermIsQuoted = false;
					currentTermStarted = false;
					required = false;
					negated = false;
				} else {
					currentSearchTerm.append(c);
				}
			} else if (Character.isWhitespace(c)) {
				currentTermIsQuoted = false;
				currentTermStarted = false;
				required = false;
				negated = false;
			} else {
				switch (c) {
				case '-':
					negated = true;
					break;
				case '=':
					required = true;
					break;
				case '"':
					currentTermStarted = true;
					currentTermIsQuoted = true;
					break;
				default:
					currentSearchTerm.append(c);
					currentTermStarted = true;
				}
			}
		}
		// A term still open at the end of the text, even an unclosed quoted one, is kept with its
		// flags.
		if (currentSearchTerm.length() > 0)
			searchTerms.add(new SearchTerm(currentSearchTerm.toString(), negated, required, null));
		return searchTerms.toArray(new SearchTerm[searchTerms.size()]);
	}

}
