/*
 * Delegates viewing to the first child viewer that supports a source: its control is put into a
 * container panel, and the listeners, parameter lookups and selection calls are forwarded to it.
 * At most one child is active. Opening another source or closing removes the current child's
 * control and listeners before a new one is attached. On create every child gets this viewer's
 * configuration. createToolBar returns null, so this viewer shows no toolbar of its own.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer;

import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class CompositeViewer extends AbstractViewer {
	private Viewer activeViewer;
	private List<Viewer> viewers = new ArrayList<Viewer>();
	private JComponent viewerContainer;

	public CompositeViewer() {
	}

	public void setViewers(List<Viewer> viewers) {
		this.viewers = viewers;
	}

	protected List<Viewer> getViewers() {
		return viewers;
	}

	protected Viewer getViewer(DataSource source) {
		// The first matching child wins, so list order is the priority; with no match the result
		// is null and view() shows nothing.
		for (Viewer viewer : viewers) {
			if (viewer.isSupported(source)) {
				return viewer;
			}
		}
		return null;
	}

	@Override
	public boolean isSupported(DataSource source) {
		return getViewer(source) != null;
	}

	@Override
	protected void doOpen(DataSource source, Map<String, Object> parameters) {
		closeActiveViewer();
		view(source, parameters);
	}

	@Override
	public void closeAll() {
		closeActiveViewer();
	}

	@Override
	public void close(DataSource source) {
		closeActiveViewer();
	}

	protected void closeActiveViewer() {
		if (activeViewer != null) {
			activeViewer.closeAll();
			viewerContainer.remove(activeViewer.getControl());
			removeViewerListeners(activeViewer);
			activeViewer = null;
		}
	}

	protected void view(DataSource source, Map<String, Object> parameters) {
		view(getViewer(source), source, parameters);
	}

	protected void view(Viewer viewer, DataSource source, Map<String, Object> parameters) {
		// doOpen has already closed the active child, so here this is a no-op; it matters when
		// view is called directly.
		closeActiveViewer();
		if (viewer != null) {
			viewerContainer.add(viewer.getControl());
			viewerContainer.revalidate();
			viewerContainer.repaint();
			activeViewer = viewer;
			// Listeners are attached before open so that events fired while the child opens
			// already reach them.
			addViewerListeners(activeViewer);
			// Parameters here are already merged with this viewer's configuration; the child
			// merges them again over the same configuration.
			viewer.open(source, parameters);
		}
	}

	protected void addViewerListeners(Viewer viewer) {
		for (ViewerListener listener : getListeners()) {
			viewer.addListener(listener);
		}
	}

	protected void removeViewerListeners(Viewer viewer) {
		for (ViewerListener listener : getListeners()) {
			viewer.removeListener(listener);
		}
	}

	@Override
	public <T> T getParameter(Class<T> type, String key) {
		// Lookups go to the active child because this viewer's own parameter map is not used for
		// them; with no child the result is null.
		return activeViewer != null ? activeViewer.getParameter(type, key) : null;
	}

	@Override
	public boolean hasSelection() {
		return activeViewer != null ? activeViewer.hasSelection() : false;
	}

	@Override
	public Selection getSelection() {
		return activeViewer != null ? activeViewer.getSelection() : null;
	}

	@Override
	protected JComponent createViewer() {
		ComponentFactory factory = ComponentFactory.getInstance();
		viewerContainer = factory.createPanel(new BorderLayout());
		return viewerContainer;
	}

	@Override
	protected JToolBar createToolBar() {
		return null;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		for (Viewer viewer : getViewers()) {
			// Children share this viewer's configuration, so their flag defaults match the
			// composite's.
			viewer.setConfiguration(getConfiguration());
			register(viewer);
		}
	}

}
