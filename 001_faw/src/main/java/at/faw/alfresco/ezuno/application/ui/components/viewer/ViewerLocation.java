package at.faw.alfresco.ezuno.application.ui.components.viewer;

/**
 * Side, where the viewer should be positioned.
 */
public enum ViewerLocation {
	/**
	 * Left side.
	 */
	LEFT,
	/**
	 * Right side.
	 */
	RIGHT
}
