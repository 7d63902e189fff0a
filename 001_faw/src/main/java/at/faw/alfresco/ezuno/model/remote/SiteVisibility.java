/*
 * Names site visibility levels; lookup turns an exact constant name into one, giving null for null
 * or unknown text.
 */
package at.faw.alfresco.ezuno.model.remote;

public enum SiteVisibility {
	PUBLIC, PRIVATE, MODERATED;

	public static SiteVisibility lookup(String visibility) {
		try {
			return valueOf(visibility);
		} catch (Throwable e) {
			return null;
		}
	}
}
