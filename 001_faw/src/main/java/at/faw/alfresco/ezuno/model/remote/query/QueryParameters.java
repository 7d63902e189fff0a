/*
 * Carries a single lookup flag for a query, false until set.
 */
package at.faw.alfresco.ezuno.model.remote.query;

public class QueryParameters {

	private boolean lookup;

	public void setLookup(boolean lookup) {
		this.lookup = lookup;
	}
	
	public boolean isLookup() {
		return lookup;
	}
	
	
}
