/*
 * Search operators named by constant. Both methods match names ignoring case, and getOperator
 * returns null exactly where isOperator returns false.
 */
package at.faw.alfresco.ezuno.model.remote.search;

public enum SearchOperator {
	OR, AND, NOT;
	
	public static boolean isOperator(String name) {
		for (SearchOperator operator : SearchOperator.values()) {
			if (operator.name().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	
	public static SearchOperator getOperator(String name) {
		for (SearchOperator operator : SearchOperator.values()) {
			if (operator.name().equalsIgnoreCase(name)) {
				return operator;
			}
		}
		return null;
	}
}
