/*
 * Negates a wrapped filter: an item matches exactly when the wrapped one rejects it, so wrapping
 * PatternFilter("a.*") accepts "bcd".
 */
package at.faw.alfresco.ezuno.common.filter;

public class ReverseFilter<T> implements Filter<T> {

	/*
	 * Attributes
	 */
	private Filter<T> filter;

	/*
	 * Constructor
	 */
	public ReverseFilter(Filter<T> filter) {
		this.filter = filter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.filter.Filter#matches(java.lang.Object)
	 */
	@Override
	public boolean matches(T item) {
		return !filter.matches(item);
	}
}
