/*
 * Empty implementations, so subclasses override only the callbacks they need.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer;

/**
 * Default implementation of a viewer listener.
 */
public class ViewerListenerAdapter implements ViewerListener {

	@Override
	public void finished() {
	}

	@Override
	public void selectionAvailable() {
	}

	@Override
	public void maximize() {
	}

	@Override
	public void minimize() {
	}

	@Override
	public void restore() {
	}

}
