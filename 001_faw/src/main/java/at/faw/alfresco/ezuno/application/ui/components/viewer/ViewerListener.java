/*
 * Callbacks fired by AbstractViewer for selection, finish and resize requests.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer;

/**
 * Viewer listener.
 */
public interface ViewerListener {
	void selectionAvailable();
	void finished();
	void maximize();
	void minimize();
	void restore();
}
