/*
 * Builds the main application window: a status bar, a toolbar, a menu bar and a dynamic
 * extended-tools popup, all filled from the action map and the registered pages. It also carries
 * the annotated actions those menus call by the same names. Pages whose group is "admin" are kept
 * out of the toolbar and the page menu and listed on their own. Showing such a page, resetting the
 * application and, if configured, exiting all pass through confirmAdministrator, which records
 * success on the application so the password is asked only once. Connection, status, lifecycle and
 * notification events refresh the title, icons and status text through updateWindow. Closing the
 * last window of a ready application exits only after canExit approves.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.ApplicationStatus;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.descriptor.ConfigurationDescriptor;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ExitEvent;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.events.NotificationEvent;
import at.faw.alfresco.ezuno.application.events.StatusEvent;
import at.faw.alfresco.ezuno.application.license.LicenseService;
import at.faw.alfresco.ezuno.application.ui.components.ApplicationSearchComponent;
import at.faw.alfresco.ezuno.application.ui.dialogs.AboutDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.LoginDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.Result;
import at.faw.alfresco.ezuno.application.ui.dialogs.TaskDialog;
import at.faw.alfresco.ezuno.application.ui.dnd.ButtonDropHandler;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.pages.Page;
import at.faw.alfresco.ezuno.application.ui.pages.PageDescriptor;
import at.faw.alfresco.ezuno.application.ui.pages.ShowPageAction;
import at.faw.alfresco.ezuno.application.ui.statusbar.StatusBar;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.common.support.FileSupport;
import at.faw.alfresco.ezuno.common.support.LoggingUtil;
import at.faw.alfresco.ezuno.connection.ConnectionState;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.ProjectService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.ApplicationActionMap;
import at.faw.application.ResourceMap;
import at.faw.application.TaskMonitor;
import at.faw.application.support.Platform;
import at.faw.swing.RequestFocusListener;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XFrame;
import at.faw.swing.XPopupMenuButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEvent;

/**
 * Concrete window shared by GenericWindow, MacWindow and OutlookWindow, which change only the
 * toolbar layout.
 */
public class BaseWindow extends AbstractWindow {

	private ApplicationDescriptor applicationDescriptor;
	private LicenseService licenseService;
	private ProjectService projectService;
	private RemoteService remoteService;
	/**
	 * Either injected through setStatusBar or created lazily by getStatusBar; code here reaches it
	 * through getStatusBar, never the field directly.
	 */
	private StatusBar statusBar;
	/**
	 * Must be set before onCreate registers it and before the toolbar calls createSearchComponent,
	 * which dereferences it without a null check.
	 */
	private ApplicationSearchComponent searchComponent;

	public void setApplicationDescriptor(ApplicationDescriptor applicationDescriptor) {
		this.applicationDescriptor = applicationDescriptor;
	}

	protected ApplicationDescriptor getApplicationDescriptor() {
		return applicationDescriptor;
	}

	@Required
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	protected LicenseService getLicenseService() {
		return licenseService;
	}

	@Required
	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	protected ProjectService getProjectService() {
		return projectService;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	public void setStatusBar(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	/**
	 * An injected status bar wins; otherwise the first call builds one on the application
	 * context's task monitor and later calls return that same instance.
	 */
	protected StatusBar getStatusBar() {
		// Create StatusBar on demand
		if (statusBar == null) {
			statusBar = new StatusBar(getApplicationContext().getTaskMonitor());
		}
		return statusBar;
	}

	public void setSearchComponent(ApplicationSearchComponent searchComponent) {
		this.searchComponent = searchComponent;
	}

	protected ApplicationSearchComponent getSearchComponent() {
		return searchComponent;
	}

	/**
	 * A null page and any non-admin page go straight to the superclass. An admin-group page is
	 * shown only if confirmAdministrator succeeds; on failure it returns silently and the current
	 * page stays. Objects.equals also tolerates a page with a null group.
	 */
	@Override
	public void showPage(Page page, Object input) {
		if (page != null) {
			String group = page.getPageDescriptor().getGroup();
			if (Objects.equals(group, "admin")) {
				if (!confirmAdministrator(true)) {
					return;
				}
			}
		}
		
		super.showPage(page, input);
	}
	
	@Override
	protected void buildStatusBar(JFrame frame) {
		StatusBar statusBar = getStatusBar();
		// The status bar is docked south, leaving north for the toolbar and the centre for pages.
		frame.add(statusBar.getControl(), BorderLayout.SOUTH);

		// Add Toolbars to status bar
		ApplicationActionMap map = getActionMap();
		JToolBar toolBar = statusBar.getToolBar();

		// The "openShare" action is added as an icon-only button using the action's small icon, so
		// it fits the slimmer status bar.
		AbstractButton button = createMenuButton(map.get("openShare"), false, true);
		toolBar.add(button);
	}

	/**
	 * The north area is a panel with the toolbar in the centre and the search component to the
	 * east. In order, the toolbar holds the login button, one text-and-icon button per visible
	 * non-admin page, and the extended-tools popup button.
	 */
	@Override
	protected void buildToolBar(JFrame frame) {
		ComponentFactory factory = ComponentFactory.getInstance();
		ActionMap actionMap = getActionMap();
		JComponent control = factory.createPanel(new BorderLayout());
		JToolBar toolBar = factory.createToolBar();

		// Add login button
		toolBar.add(createMenuButton(actionMap.get("login")));

		// Add page buttons
		ButtonDropHandler toolBarButtonDropHandler = new ButtonDropHandler();
		for (Page page : getPages()) {
			PageDescriptor pageDescriptor = page.getPageDescriptor();
			String group = pageDescriptor.getGroup();
			// Hidden pages and admin pages get no toolbar button; admin pages can be reached only
			// through the menu bar and the popup.
			if (!pageDescriptor.isHidden() && !Objects.equals(group, "admin")) {
				ShowPageAction action = new ShowPageAction(this, page.getPageDescriptor());
				AbstractButton button = createMenuButton(action);
				toolBar.add(button);

				page.addPageListener(new Page.PageListener() {

					@Override
					public void aboutToShow(Page page) {
					}

					@Override
					public void aboutToHide(Page page) {
					}
				});
				// One ButtonDropHandler instance is shared by all page buttons and installed on
				// each of them.
				toolBarButtonDropHandler.install(button);
			}
		}

		// Add popup menu button for extended tools
		ResourceMap resourceMap = getResourceMap();
		// The popup button carries the same dynamic menu that createMainContextMenu builds, so its
		// contents match the menu bar's sections.
		JPopupMenu menu = createMainContextMenu();
		XPopupMenuButton extendedToolsAction = new XPopupMenuButton(menu);
		extendedToolsAction.setIcon(resourceMap.getIcon("extendedTools.Action.icon"));
		extendedToolsAction.setToolTipText(resourceMap.getString("extendedTools.Action.shortDescription"));
		toolBar.add(extendedToolsAction);

		control.add(toolBar, BorderLayout.CENTER);
		control.add(createSearchComponent(), BorderLayout.EAST);

		frame.add(control, BorderLayout.NORTH);
	}

	/**
	 * Returns the injected component's control with 10 pixels of right padding so it does not
	 * touch the frame edge; subclasses can re-border it, as OutlookWindow does.
	 */
	protected JComponent createSearchComponent() {
		ApplicationSearchComponent searchComponent = getSearchComponent();
		JComponent component = searchComponent.getControl();
		component.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		return component;
	}

	/**
	 * With showText true the label sits centred under the icon, with 5/10 padding and a filled
	 * content area. With it false the action text is hidden. With smallIcon true the icon is
	 * replaced by the action's SMALL_ICON value.
	 */
	protected AbstractButton createMenuButton(Action action, boolean showText, boolean smallIcon) {
		JButton button = ComponentFactory.getInstance().createButton(action);
		if (showText) {
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			button.setContentAreaFilled(true);
		}
		button.setHideActionText(!showText);
		if (smallIcon) {
			button.setIcon((Icon) action.getValue(Action.SMALL_ICON));
		}
		return button;
	}

	/**
	 * Default toolbar style: text shown beneath the action's normal icon.
	 */
	protected AbstractButton createMenuButton(Action action) {
		return createMenuButton(action, true, false);
	}

	@Override
	protected void buildMenu(JFrame frame) {
		JMenuBar menuBar = createMainMenuBar();
		frame.setJMenuBar(menuBar);
	}

	/**
	 * Entries are added in the overridden load method rather than at construction. In order the
	 * sections are: login and restart, regular pages, admin pages, reset and log, remote pages,
	 * project and tickets, help, and about, each set apart by a separator.
	 */
	protected JPopupMenu createMainContextMenu() {
		XDynamicPopupMenu menu = new XDynamicPopupMenu() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void load() {
				ActionMap actionMap = BaseWindow.this.getActionMap();

				// Add login option
				add(actionMap.get("login"));

				// Add restart option
				if (!Platform.isEmbedded()) {
					// Restart is offered only when the platform is not embedded; the menu bar
					// applies the same rule.
					add(actionMap.get("restart"));
				}
				addSeparator();

				// Add pages
				for (Page page : getPages()) {
					PageDescriptor pageDescriptor = page.getPageDescriptor();
					String group = pageDescriptor.getGroup();
					// Uses the same filter as the toolbar, so regular pages appear in the same
					// order here.
					if (!pageDescriptor.isHidden() && !Objects.equals(group, "admin")) {
						ShowPageAction action = new ShowPageAction(BaseWindow.this, page.getPageDescriptor());
						add(action);
					}
				}
				addSeparator();

				// Add admin pages
				for (Page page : getPages()) {
					PageDescriptor pageDescriptor = page.getPageDescriptor();
					String group = pageDescriptor.getGroup();
					// Admin pages are listed without a check here; the password is requested only
					// when showPage receives an admin-group page.
					if (!pageDescriptor.isHidden() && Objects.equals(group, "admin")) {
						ShowPageAction action = new ShowPageAction(BaseWindow.this, page.getPageDescriptor());
						add(action);
					}
				}
				addSeparator();

				// Reset Application / Open Log
				add(actionMap.get("resetApplication"));
				add(actionMap.get("openLog"));
				addSeparator();

				// Alfresco Support
				add(actionMap.get("openDashboard"));
				add(actionMap.get("openSearch"));
				add(actionMap.get("openProfile"));
				add(actionMap.get("openTrash"));
				addSeparator();

				add(actionMap.get("openProject"));
				// The tickets entry appears only while debug logging is enabled, as in the menu
				// bar's help menu.
				if (LoggingUtil.isDebugEnabled()) {
					add(actionMap.get("openTickets"));
				}
				addSeparator();

				add(actionMap.get("openHelp"));
				addSeparator();

				add(actionMap.get("openAbout"));
			}
		};
		return menu;
	}

	/**
	 * Builds five menus, File, Pages, Admin, Alfresco and Help, whose titles come from resource
	 * keys through MessageSupport. Page visibility and the restart and tickets conditions match
	 * createMainContextMenu.
	 */
	protected JMenuBar createMainMenuBar() {
		ApplicationActionMap actionMap = getActionMap();
		ResourceMap resourceMap = getResourceMap();

		JMenuBar menuBar = new JMenuBar();

		// File
		JMenu menu = new JMenu(MessageSupport.getText(resourceMap, "fileMenu"));
		menu.add(actionMap.get("login"));
		menu.addSeparator();
		if (!Platform.isEmbedded()) {
			menu.add(actionMap.get("restart"));
		}
		menuBar.add(menu);

		// Pages
		menu = new JMenu(MessageSupport.getText(resourceMap, "pageMenu"));
		for (Page page : getPages()) {
			PageDescriptor pageDescriptor = page.getPageDescriptor();
			String group = pageDescriptor.getGroup();
			if (!pageDescriptor.isHidden() && !Objects.equals(group, "admin")) {
				ShowPageAction action = new ShowPageAction(this, page.getPageDescriptor());
				menu.add(action);
			}
		}
		menuBar.add(menu);

		// Admin
		menu = new JMenu(MessageSupport.getText(resourceMap, "adminMenu"));

		// Admin pages
		for (Page page : getPages()) {
			// Only non-hidden admin pages go into the Admin menu, followed by the reset and log
			// actions.
			PageDescriptor pageDescriptor = page.getPageDescriptor();
			String group = pageDescriptor.getGroup();
			if (!pageDescriptor.isHidden() && Objects.equals(group, "admin")) {
				ShowPageAction action = new ShowPageAction(this, page.getPageDescriptor());
				menu.add(action);
			}
		}
		menu.addSeparator();

		// Reset Application / Open Log
		menu.add(actionMap.get("resetApplication"));
		menu.addSeparator();
		menu.add(actionMap.get("openLog"));
		menuBar.add(menu);

		// Alfresco
		menu = new JMenu(MessageSupport.getText(resourceMap, "alfrescoMenu"));
		menu.add(actionMap.get("openDashboard"));
		menu.add(actionMap.get("openSearch"));
		menu.add(actionMap.get("openProfile"));
		menu.add(actionMap.get("openTrash"));
		menuBar.add(menu);

		// Help
		menu = new JMenu(MessageSupport.getText(resourceMap, "helpMenu"));
		menu.add(actionMap.get("openProject"));
		if (LoggingUtil.isDebugEnabled()) {
			menu.add(actionMap.get("openTickets"));
		}
		menu.addSeparator();
		menu.add(actionMap.get("openHelp"));
		menu.addSeparator();
		menu.add(actionMap.get("openAbout"));
		menuBar.add(menu);

		return menuBar;
	}

	/**
	 * The action-map keys used by the menus, such as "openProject" or "login", match the names of
	 * these annotated methods.
	 */
	@at.faw.application.Action
	public void openProject() {
		ProjectService projectService = getProjectService();
		projectService.openProjectPageInBrowser();
	}

	@at.faw.application.Action
	public void openTickets() {
		ProjectService projectService = getProjectService();
		projectService.openProjectTicketPageInBrowser();
	}

	@at.faw.application.Action
	public void openHelp() {
		ProjectService projectService = getProjectService();
		projectService.openProjectHelpPageInBrowser();
	}

	@at.faw.application.Action
	public void openAbout() {
		ApplicationDescriptor applicationDescriptor = getApplicationDescriptor();
		LicenseService licenseService = getLicenseService();
		AboutDialog dialog = new AboutDialog(getSettings(), applicationDescriptor, licenseService.getLicenseInfo());
		dialog.show(getRootComponent());
	}

	@at.faw.application.Action
	public void openSearch() {
		RemoteService remoteService = getRemoteService();
		remoteService.openAdvancedSearch(null);
	}

	@at.faw.application.Action
	public void openShare() {
		// Delegate to open dashboard
		openDashboard();
	}

	@at.faw.application.Action
	public void openDashboard() {
		RemoteService remoteService = getRemoteService();
		remoteService.openDashboard(null);
	}

	@at.faw.application.Action
	public void openProfile() {
		RemoteService remoteService = getRemoteService();
		remoteService.openProfile(null);
	}

	@at.faw.application.Action
	public void openTrash() {
		RemoteService remoteService = getRemoteService();
		remoteService.openTrash(null);
	}

	/**
	 * Does nothing when LoggingUtil reports no log file.
	 */
	@at.faw.application.Action
	public void openLog() {
		File logFile = LoggingUtil.getLogFile();
		if (logFile != null) {
			FileSupport.openFile(logFile);
		}
	}

	/**
	 * Only two outcomes of the dialog act: RESTART restarts the application and SHUTDOWN exits it.
	 * Any other status leaves the window as it is.
	 */
	@at.faw.application.Action
	public void login() {
		ApplicationStatus status = showLoginDialog();
		if (status == ApplicationStatus.RESTART) {
			getApplication().restart();
			return;
		}

		if (status == ApplicationStatus.SHUTDOWN) {
			// The exit event is built with false here, whereas close builds its event with true.
			getApplication().exit(new ExitEvent(this, false));
			return;
		}
	}

	/**
	 * Opens the login dialog over this window's control and returns the status it reports; login
	 * branches on that status.
	 */
	public ApplicationStatus showLoginDialog() {
		LoginDialog dialog = new LoginDialog(getSettings());
		Result<ApplicationStatus> result = dialog.show(getControl());
		return result.getValue();
	}

	/**
	 * Two gates, in order: administrator confirmation, then a yes/no warning. Only if both pass
	 * are the settings reset and the application restarted, so the new run starts from the reset
	 * settings.
	 */
	@at.faw.application.Action
	public void resetApplication() {
		if (confirmAdministrator(true)) {
			if (confirmResetApplication()) {
				getSettings().reset(true);
				getApplication().restart();
			}
		}
	}

	/**
	 * Only an explicit Yes returns true; No or closing the dialog counts as refusal.
	 */
	protected boolean confirmResetApplication() {
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("confirmResetApplicationDialog.title");
		String message = resourceMap.getString("confirmResetApplicationDialog.message");
		int option = JOptionPane.showConfirmDialog(getControl(), message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		return option == JOptionPane.YES_OPTION;
	}

	/**
	 * With no running tasks it returns true without showing anything. Otherwise a TaskDialog lists
	 * the tasks and the result's isFinished decides, which canExit and canRestart use to veto exit
	 * and restart.
	 */
	public boolean confirmOpenTasks() {
		TaskMonitor monitor = getApplicationContext().getTaskMonitor();
		if (monitor.getTasks().size() > 0) {
			ResourceMap resourceMap = getResourceMap();
			String title = resourceMap.getString("confirmOpenTasksDialog.title");
			String message = resourceMap.getString("confirmOpenTasksDialog.message");
			TaskDialog dialog = new TaskDialog(monitor, title, message, "ok", "cancel");
			Result<Void> result = dialog.show(getRootComponent());
			return result.isFinished();
		}
		return true;
	}

	/**
	 * Returns true at once if the application already runs as administrator or the descriptor's
	 * admin password is null, empty or whitespace. Otherwise it asks for the password in a dialog.
	 * OK records whether the entry matched exactly; Cancel or closing the dialog records nothing.
	 * The return value is the application's administrator flag after that.
	 */
	public boolean confirmAdministrator(boolean showFeedbackDialog) {
		// Administrator role already confirmed
		if (getApplication().isRunAsAdministrator()) {
			return true;
		}

		// Skip if no password set
		String adminPassword = getApplicationDescriptor().getAdminPassword();
		if (StringUtils.isBlank(adminPassword)) {
			return true;
		}

		// Show password dialog
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("confirmAdminDialog.title");
		String message = resourceMap.getString("confirmAdminDialog.message");
		JLabel label = new JLabel(message);
		JPasswordField passwordField = new JPasswordField();
		// Moves keyboard focus into the password field once the dialog adds it to the screen.
		passwordField.addAncestorListener(new RequestFocusListener());

		int result = JOptionPane.showConfirmDialog(getControl(), new Object[] { label, passwordField }, title,
				JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION) {
			// Exact, case-sensitive comparison of the typed characters with the configured
			// password.
			boolean valid = Objects.equals(adminPassword, String.valueOf(passwordField.getPassword()));

			// Show feedback dialog for failed login
			if (!valid && showFeedbackDialog) {
				// Reached only on a wrong password with feedback requested; passing false
				// suppresses this error box.
				title = resourceMap.getString("confirmAdminFeedbackDialog.title");
				message = resourceMap.getString("confirmAdminFeedbackDialog.message");
				JOptionPane.showMessageDialog(getRootComponent(), message, title, JOptionPane.ERROR_MESSAGE);
			}

			// A correct entry sets the flag, so later calls, such as another admin page or an exit
			// approval, return true without asking again.
			getApplication().setRunAsAdministrator(valid);
		}
		return getApplication().isRunAsAdministrator();
	}

	/**
	 * Shorthand that always shows the failure feedback dialog.
	 */
	public boolean confirmAdministrator() {
		return confirmAdministrator(true);
	}

	/**
	 * Rebuilds the frame title and icons and the status bar text from the connection state.
	 * Online, not reachable, and reachable but not authenticated each have their own resource
	 * keys, and the two offline cases share the offline icon set.
	 */
	protected void updateWindow(ConnectionState connectionState) {
		ResourceMap resourceMap = getResourceMap();
		XFrame control = getControl();

		String title = resourceMap.getString("mainFrame.title");
		ApplicationDescriptor descriptor = getApplicationDescriptor();
		ConfigurationDescriptor configuration = descriptor.getConfigurationDescriptor();

		// The base title is trimmed; for example, "App" with configuration "Prod" and user "user1"
		// gives "App - Prod - user1". With a blank configuration name and no user it gives just
		// "App - ".
		StringBuilder sb = new StringBuilder(StringUtils.trimToEmpty(title));
		sb.append(" - ");

		String configName = StringUtils.trimToNull(configuration.getName());
		if (configName != null) {
			sb.append(configName);
			sb.append(" - ");
		}

		User user = getCurrentUser();
		if (user != null) {
			sb.append(StringUtils.trimToEmpty(user.getUserName()));
		}
		title = sb.toString();

		// The composed title is passed as an argument to the state-specific title.connection.*
		// resource, which formats the final window title.
		if (connectionState.isOnline()) {
			String message = resourceMap.getString("status.connection.online");
			getStatusBar().setMessage(message);
			message = resourceMap.getString("title.connection.online", title);
			List<Image> images = resourceMap.getIcons("Application.icon.online").getImages();
			updateWindowTitle(control, message, images);
		}
		else {
			// Offline but reachable means the server answered and authentication is what failed,
			// so the not-authenticated texts are used.
			boolean notReachable = !connectionState.isReachable();

			String message = notReachable ? resourceMap.getString("status.connection.notReachable")
					: resourceMap.getString("status.connection.notAuthenticated");
			getStatusBar().setMessage(message);

			message = notReachable ? resourceMap.getString("title.connection.notReachable", title)
					: resourceMap.getString("title.connection.notAuthenticated", title);
			List<Image> images = resourceMap.getIcons("Application.icon.offline").getImages();
			updateWindowTitle(control, message, images);
		}
	}

	/**
	 * Frames and dialogs get the new title; any other kind of window only gets its icon images
	 * updated.
	 */
	protected void updateWindowTitle(java.awt.Window window, String title, List<Image> images) {
		if (window instanceof Frame) {
			JFrame frame = (JFrame) window;
			frame.setTitle(title);
		}
		else if (window instanceof Dialog) {
			Dialog dialog = (Dialog) window;
			dialog.setTitle(title);
		}

		if (images != null) {
			window.setIconImages(images);
		}
		else {
			window.setIconImages(null);
		}
	}

	/**
	 * The superclass handles the event first. Then at most one branch applies, chosen by the event
	 * type: connection changes redraw the window, status events show a message with their timeout,
	 * READY lifecycle events refresh from the remote service's current state, and notifications go
	 * to the notification component.
	 */
	@Override
	protected void doOnEvent(ApplicationEvent event) {
		super.doOnEvent(event);

		if (event instanceof ConnectionEvent) {
			ConnectionEvent connectionEvent = (ConnectionEvent) event;
			updateWindow(connectionEvent.getConnectionState());
		}
		else if (event instanceof StatusEvent) {
			StatusEvent statusEvent = (StatusEvent) event;
			getStatusBar().setMessage(statusEvent.getMessage(), statusEvent.getTimeout());
		}
		else if (event instanceof LifecycleEvent) {
			LifecycleEvent lifecycleEvent = (LifecycleEvent) event;
			if (lifecycleEvent.getLifecycle() == LifecycleEvent.Lifecycle.READY) {
				// Reads the connection state directly, since no connection event may have arrived
				// yet when the application becomes ready.
				updateWindow(remoteService.getConnectionState());
			}
		}
		else if (event instanceof NotificationEvent) {
			NotificationEvent notificationEvent = (NotificationEvent) event;
			getNotificationComponent().notify(notificationEvent.getSeverity(), notificationEvent.getMessage());
		}
	}

	/**
	 * When this close would end the application, the window closes and the application exits only
	 * if canExit approves; otherwise the window stays open. Every other close just closes the
	 * window. The window is closed before the application exit is signalled.
	 */
	@Override
	public synchronized void close() {
		if (isExit()) {
			ExitEvent event = new ExitEvent(this, true);
			if (canExit(event)) {
				super.close();
				getApplication().exit(event);
			}
		}
		else {
			super.close();
		}
	}

	protected boolean isExit() {
		// Check application
		if (!getApplication().isReady()) {
			// Before the application is ready, closing never triggers an exit, even for the only
			// window.
			return false;
		}

		// Closing counts as exiting when at most one window remains registered, which is normally
		// this one.
		WindowRegistry registry = getApplication().getWindowRegistry();
		return registry.getSize() <= 1;
	}

	/**
	 * Running tasks are checked first. Events not marked for confirmation pass next. Otherwise
	 * administrator approval is requested only if the descriptor demands approval on exit.
	 */
	protected boolean canExit(ExitEvent event) {
		// Check tasks
		if (!confirmOpenTasks()) {
			return false;
		}

		// Confirmation only allowed for some events
		if (!event.isConfirmExit()) {
			return true;
		}

		// Open admin dialog on exit
		ApplicationDescriptor descriptor = getApplicationDescriptor();
		return descriptor.isApproveExit() ? confirmAdministrator(true) : true;
	}

	/**
	 * Unlike reset, restart needs no administrator password; only running tasks can block it.
	 */
	@at.faw.application.Action
	public void restart() {
		if (canRestart()) {
			getApplication().restart();
		}
	}

	protected boolean canRestart() {
		// Check tasks
		if (!confirmOpenTasks()) {
			return false;
		}
		return true;
	}

	@Override
	protected void onControlCreated() {
		super.onControlCreated();
		// Sets the initial title, icons and status text as soon as the frame exists, before any
		// connection event arrives.
		updateWindow(remoteService.getConnectionState());
	}

	@Override
	protected void onCreate() {
		// Add search component as event listener
		register(searchComponent);
		// The search component is registered before the superclass's creation steps run.
		super.onCreate();
	}
}
