/*
 * Provides a Swing base viewer that merges configuration defaults with per-call parameters, opens
 * a data source through the subclass hook doOpen, and builds a panel with an optional toolbar at
 * the top, the subclass's viewer area in the centre and a status bar at the bottom. Toolbar
 * actions are enabled by boolean parameters read from the merged map. Most of them (finish,
 * minimize, restore, maximize) only notify the registered listeners; locate opens a page and link
 * copies a hyperlink. Parameter lookups reflect a document only after open(), which replaces the
 * map and then asks the action support to re-evaluate enabled states.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.ui.components.BaseViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.MoreButton;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.application.Action;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Base class for viewer components.
 */
public abstract class AbstractViewer extends BaseViewComponent implements Viewer {
	/**
	 * Mode (minimal, view or edit).
	 */
	public enum Mode {
		MINIMAL, VIEW, EDIT
	}

	/**
	 * Status line made of a centred message label with a tool bar to its right; the panel starts
	 * hidden and is shown only while a non-blank message is set.
	 */
	public static class ViewerStatusBar extends BaseViewComponent {
		private JLabel message;
		private JToolBar tools;

		protected ViewerStatusBar() {
		}

		public void show(String message) {
			// The label field is assigned only inside createControl, so getControl() is called
			// first so that the control is built before the label is used.
			getControl();
			this.message.setText(message);
			// A null or blank message hides the whole bar, so show("") clears it and
			// show("Loading") makes it visible.
			getControl().setVisible(StringUtils.isNotBlank(message));
		}

		public JToolBar getTools() {
			getControl();
			return tools;
		}

		@Override
		protected JComponent createControl() {
			ComponentFactory factory = ComponentFactory.getInstance();
			JPanel control = factory.createPanel(new BorderLayout());
			control.setOpaque(false);

			message = factory.createLabel("");
			message.setHorizontalAlignment(SwingConstants.CENTER);
			message.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			control.add(message, BorderLayout.CENTER);

			tools = factory.createToolBar();
			tools.setOpaque(false);
			control.add(tools, BorderLayout.EAST);

			// Hidden until show() receives a non-blank message.
			control.setVisible(false);

			return control;
		}
	}

	/**
	 * Every fire method walks this list, and CompositeViewer copies the same listeners onto its
	 * active child.
	 */
	private List<ViewerListener> listeners = new ArrayList<ViewerListener>();
	/**
	 * Starts as EDIT; nothing in this class reads it apart from the getter.
	 */
	private Mode mode = Mode.EDIT;
	private ViewerStatusBar statusBar;
	/**
	 * Starts empty so lookups before the first open return null instead of failing; each open
	 * replaces it with a freshly merged map.
	 */
	private Map<String, Object> parameters;
	private ViewerConfiguration configuration;
	/**
	 * Converts raw parameter values to the requested type, so a String "true" stored under FINISH
	 * is still read as Boolean.TRUE.
	 */
	private ConversionService conversionService;
	/**
	 * Read only once in createControl, so changing it after the control is built has no effect on
	 * the toolbar.
	 */
	private boolean toolBarEnabled = true;

	protected AbstractViewer() {
		conversionService = new DefaultConversionService();
		parameters = new HashMap<String, Object>();
	}

	public void setConfiguration(ViewerConfiguration configuration) {
		this.configuration = configuration;
	}

	protected ViewerConfiguration getConfiguration() {
		return configuration;
	}

	public void addListener(ViewerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ViewerListener listener) {
		listeners.remove(listener);
	}

	protected void fireSelectionAvailable() {
		for (ViewerListener viewerListener : listeners) {
			viewerListener.selectionAvailable();
		}
	}

	/*
	 * ACTIONS
	 */
	public boolean isResizeEnabled() {
		// BooleanUtils.isTrue treats null as false, so a missing RESIZE parameter disables
		// maximize, minimize and restore together.
		return BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_RESIZE));
	}

	@Action(enabledProperty = "maximizeEnabled")
	public void maximize() {
		fireMaximize();
	}

	public boolean isMaximizeEnabled() {
		// Needs both flags: RESIZE=true with MAXIMIZE missing still gives false.
		return isResizeEnabled() && BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_MAXIMIZE));
	}

	protected void fireMaximize() {
		for (ViewerListener viewerListener : listeners) {
			viewerListener.maximize();
		}
	}

	@Action(enabledProperty = "minimizeEnabled")
	public void minimize() {
		fireMinimize();
	}

	public boolean isMinimizeEnabled() {
		return isResizeEnabled() && BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_MINIMIZE));
	}

	protected void fireMinimize() {
		for (ViewerListener viewerListener : listeners) {
			viewerListener.minimize();
		}
	}

	@Action(enabledProperty = "restoreEnabled")
	public void restore() {
		fireRestore();
	}

	public boolean isRestoreEnabled() {
		return isResizeEnabled() && BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_RESTORE));
	}

	protected void fireRestore() {
		for (ViewerListener viewerListener : listeners) {
			viewerListener.restore();
		}
	}

	@Action(enabledProperty = "finishEnabled")
	public void finish() {
		fireFinished();
	}

	public boolean isFinishEnabled() {
		return BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_FINISH));
	}

	protected void fireFinished() {
		for (ViewerListener viewerListener : listeners) {
			viewerListener.finished();
		}
	}

	@Action(enabledProperty = "linkEnabled")
	public void link() {
		// Builds a VIEW command with the reference's id part and page, asks LinkService for its
		// URL, and copies that URL with the display name to the clipboard as a hyperlink.
		ElementReference reference = getParameter(ElementReference.class, PARAM_REFERENCE);
		if (reference != null) {
			CommandDescriptor command = new CommandDescriptor("VIEW");
			Integer page = getParameter(Integer.class, PARAM_PAGE);
			// A missing PAGE parameter falls back to page 1, so the argument becomes "1".
			page = page == null ? 1 : page;
			command.setArguments(reference.getIdentity().getIdPart(), page.toString());
			LinkService linkService = getApplication().getBean(LinkService.class);
			String url = linkService.getCommandLink(command, null);
			ClipboardSupport.Link link = new ClipboardSupport.Link(url, reference.getDisplayName(), "");
			ClipboardSupport.copyHyperlink(link);
		}
	}

	public boolean isLinkEnabled() {
		// Both the LINK flag and a reference are required, so link() is only reachable when it has
		// something to link to.
		return BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_LINK))
				&& getParameter(ElementReference.class, PARAM_REFERENCE) != null;
	}

	@Action(enabledProperty = "locateEnabled")
	public void locate() {
		ElementReference reference = getParameter(ElementReference.class, PARAM_REFERENCE);
		if (reference != null) {
			// Switches the window to the repository explorer page and passes the reference along
			// to it.
			getWindow().showPage("repositoryExplorerPage", reference);
		}
	}

	public boolean isLocateEnabled() {
		// Like isLinkEnabled, this requires both the flag and a non-null reference.
		return BooleanUtils.isTrue(getParameter(Boolean.class, PARAM_LOCATE))
				&& getParameter(ElementReference.class, PARAM_REFERENCE) != null;
	}

	/*
	 * GETTER / SETTER
	 */

	/**
	 * Getter.
	 * 
	 * @return listeners
	 */
	protected List<ViewerListener> getListeners() {
		return listeners;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public boolean isToolBarEnabled() {
		return toolBarEnabled;
	}

	public void setToolBarEnabled(boolean toolBarEnabled) {
		this.toolBarEnabled = toolBarEnabled;
	}

	protected ViewerStatusBar getStatusBar() {
		return statusBar;
	}

	/*
	 * PUBLIC METHODS
	 */
	@Override
	public final void open(DataSource source) {
		open(source, new HashMap<String, Object>(0));
	}

	@Override
	public final void open(DataSource source, Map<String, Object> parameters) {
		// The subclass sees only the merged map, and the same map is kept for later getParameter
		// calls.
		this.parameters = configure(getConfiguration(), parameters);
		doOpen(source, this.parameters);
		// Enabled states depend on the new parameters, so the action support is told to re-check
		// them after the document is opened.
		ActionSupport.fireActionsChanged(this);
	}

	protected Map<String, Object> configure(ViewerConfiguration configuration, Map<String, Object> parameters) {
		// Configuration values go in first and per-call values overwrite them. For example, config
		// FINISH=true with call FINISH=false yields false. A null configuration or null map is
		// skipped, and the result is always a new map, so later changes never reach the
		// configuration.
		Map<String, Object> mergedParameters = new HashMap<String, Object>();
		// copy config parameters
		if (configuration != null) {
			mergedParameters.putAll(configuration.getParameters());
		}
		// copy method parameters...
		if (parameters != null) {
			mergedParameters.putAll(parameters);
		}
		return mergedParameters;
	}

	protected abstract void doOpen(DataSource source, Map<String, Object> parameters);

	/*
	 * CONTROL
	 */
	@Override
	protected final JComponent createControl() {

		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel control = factory.createPanel(new BorderLayout());
		control.setOpaque(true);
		// Background is derived from the panel's own background and slightly darkened.
		control.setBackground(getViewerBackground(control));

		// The status bar is created here, so getStatusBar() returns null until the control is
		// built.
		statusBar = createStatusBar();
		control.add(statusBar.getControl(), BorderLayout.SOUTH);

		JComponent viewer = createViewer();
		// Made transparent so that the darkened panel background shows through the viewer area.
		viewer.setOpaque(false);
		control.add(viewer, BorderLayout.CENTER);

		if (isToolBarEnabled()) {
			JComponent toolBar = createToolBar();
			// A subclass returning null, as CompositeViewer does, gets no toolbar row at all.
			if (toolBar != null) {
				JPanel toolBarContainer = factory.createPanel(new BorderLayout());
				ComponentFactory.getInstance().setControlBorder(toolBarContainer, 0, 0, 1, 0);
				Component wrappedToolBar = MoreButton.wrapToolBar(toolBarContainer, toolBar);
				toolBarContainer.add(wrappedToolBar, BorderLayout.CENTER);
				control.add(toolBarContainer, BorderLayout.NORTH);
			}
		}

		return control;
	}

	/**
	 * Getter.
	 * 
	 * @return parameters
	 */
	protected Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public <T> T getParameter(Class<T> type, String key) {
		return getParameter(getParameters(), type, key);
	}

	protected <T> T getParameter(Map<String, Object> parameters, Class<T> type, String key) {
		Object value = parameters.get(key);
		// A missing key yields null, which the conversion service passes through as null.
		return conversionService.convert(value, type);
	}

	protected ViewerStatusBar createStatusBar() {
		return new ViewerStatusBar();
	}

	protected abstract JComponent createViewer();

	protected JComponent createToolBar() {
		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar toolBar = factory.createToolBar();
		JToolBar controlToolBar = factory.createToolBar();

		// The keys are the names of the @Action methods above; the buttons are added in this order
		// to a nested toolbar.
		factory.visibleIfEnabled(controlToolBar.add(actionMap.get("finish")));
		factory.visibleIfEnabled(controlToolBar.add(actionMap.get("minimize")));
		factory.visibleIfEnabled(controlToolBar.add(actionMap.get("restore")));
		factory.visibleIfEnabled(controlToolBar.add(actionMap.get("maximize")));
		factory.visibleIfEnabled(controlToolBar.add(actionMap.get("locate")));
		factory.visibleIfEnabled(controlToolBar.add(actionMap.get("link")));

		toolBar.add(controlToolBar);
		return toolBar;
	}

	protected Color getViewerBackground(JComponent component) {
		Color color = component.getBackground();
		// A null background falls back to the factory's component background before being darkened
		// by the factor 0.95.
		color = color == null ? ComponentFactory.getInstance().getComponentBackground() : color;
		return Colors.darker(color, 0.95);
	}
}
