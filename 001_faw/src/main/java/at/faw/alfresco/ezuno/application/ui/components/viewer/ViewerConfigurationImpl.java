/*
 * Holds viewer parameters in a mutable map that the setters fill with Boolean flags under the
 * Viewer key constants. getParameters returns that same map, and AbstractViewer.configure copies
 * it as the defaults that per-call parameters override.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer;

import java.util.HashMap;
import java.util.Map;

/**
 * Viewer Configuration via Java-API.
 */
public class ViewerConfigurationImpl implements ViewerConfiguration {
	/**
	 * Flags never set stay absent, and BooleanUtils.isTrue reads an absent flag as false, which
	 * disables that action.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	public void setFinishEnabled(boolean finishEnabled) {
		parameters.put(Viewer.PARAM_FINISH, finishEnabled);
	}
	
	public void setResizeEnabled(boolean resizeEnabled) {
		parameters.put(Viewer.PARAM_RESIZE, resizeEnabled);
	}
	
	public void setMaximizeEnabled(boolean maximizeEnabled) {
		parameters.put(Viewer.PARAM_MAXIMIZE, maximizeEnabled);
	}

	public void setMinimizeEnabled(boolean minimizeEnabled) {
		parameters.put(Viewer.PARAM_MINIMIZE, minimizeEnabled);
	}

	public void setRestoreEnabled(boolean restoreEnabled) {
		parameters.put(Viewer.PARAM_RESTORE, restoreEnabled);
	}

	public void setLinkEnabled(boolean linkEnabled) {
		parameters.put(Viewer.PARAM_LINK, linkEnabled);
	}

	public void setLocateEnabled(boolean locateEnabled) {
		parameters.put(Viewer.PARAM_LOCATE, locateEnabled);
	}
}
