/*
 * Accepts a string only when the whole of it fits a regex compiled once in the constructor; for
 * example "a.c" accepts "abc" but not "abcd".
 */
package at.faw.alfresco.ezuno.common.filter;

import java.util.regex.Pattern;

public class PatternFilter implements Filter<String> {

	/*
	 * Attributes
	 */
	private Pattern pattern;

	/*
	 * Constructor
	 */
	public PatternFilter(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.filter.Filter#matches(java.lang.Object)
	 */
	@Override
	public boolean matches(String item) {
		return pattern.matcher(item).matches();
	}
}
