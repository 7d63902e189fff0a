/*
 * Answers whether a named thumbnail is available during condition matching.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.repository.config;

public interface Thumbnails {
	public boolean isAvailable(String thumbnail);
	
}
