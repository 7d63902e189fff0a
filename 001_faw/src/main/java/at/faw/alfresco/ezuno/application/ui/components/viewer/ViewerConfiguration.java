/*
 * Supplies the default parameters that AbstractViewer merges under each open call's parameters.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer;

import java.util.Map;

/**
 * Viewer Configuration.
 */
public interface ViewerConfiguration {
	Map<String, Object> getParameters();
}
