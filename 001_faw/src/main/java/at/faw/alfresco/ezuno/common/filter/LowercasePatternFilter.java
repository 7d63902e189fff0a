/*
 * Runs the parent's whole-string regex on the lower-cased item, so uppercase letters in the
 * pattern never match item letters.
 */
package at.faw.alfresco.ezuno.common.filter;

import org.apache.commons.lang3.StringUtils;

public class LowercasePatternFilter extends PatternFilter {

	public LowercasePatternFilter(String pattern) {
		super(pattern);
	}

	@Override
	public boolean matches(String item) {
		return super.matches(StringUtils.lowerCase(item));
	}

}
