/*
 * Shows one notification at a time in a collapsible strip with a message label, the notification's
 * own action buttons and a clear button. A new notification replaces the one on screen and pushes
 * the previous one onto a history stack. Clearing pops and shows again the most recent earlier
 * notification, and collapses the strip once the stack is empty. The severity-based notify picks
 * colors from resource keys by severity and light or dark theme, falling back to the label's
 * default colors. Notifications sent before the control exists are dropped.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXCollapsiblePane;

public class HideableNotificationComponent extends BaseViewComponent implements NotificationComponent {

	private JLabel notificationLabel;

	private JComponent notificationActions;

	private Color defaultBackground;

	private Color defaultForeground;

	private boolean clearEnabled = true;

	/**
	 * Filled by initColors for every LogLevel; a null value means the resource map had no color
	 * for that key, so the default color applies.
	 */
	private Map<LogLevel, Color> backgrounds = new HashMap<LogLevel, Color>();

	private Map<LogLevel, Color> foregrounds = new HashMap<LogLevel, Color>();

	/**
	 * The notification on screen, or null while the strip is collapsed.
	 */
	private Notification notification;

	private Stack<Notification> history = new Stack<Notification>();

	public HideableNotificationComponent() {
		super();
	}

	@Override
	public void notify(LogLevel severity, String message) {
		Notification notification = new Notification(message);
		notification.setForeground(getForeground(severity));
		notification.setBackground(getBackground(severity));
		notify(notification);
	}

	@Override
	public void notify(Notification notification) {
		doNotify(notification);
	}

	public final JXCollapsiblePane getNotificationControl() {
		return (JXCollapsiblePane) super.getControl();
	}

	protected Color getBackground(LogLevel severity) {
		Color color = backgrounds.get(severity);
		if (color == null) {
			color = defaultBackground;
		}
		return color;
	}

	protected Color getForeground(LogLevel severity) {
		Color color = foregrounds.get(severity);
		if (color == null) {
			color = defaultForeground;
		}
		return color;
	}

	public void accept() {
		doNotify(null);
	}

	protected void doNotify(Notification notification) {
		// Nothing has been built yet, so the notification is discarded, not queued.
		if (!isControlCreated()) {
			return;
		}
		if (notification == null) {
			// Clearing the current notification first keeps the dismissed one from being pushed
			// back when the popped one is shown. Example: show A, then B → history [A], B on
			// screen; clear → A on screen, history empty; clear → strip collapses.
			this.notification = null;
			JXCollapsiblePane control = getNotificationControl();
			if (history.isEmpty()) {
				control.setCollapsed(true);
				return;
			}
			notification = history.pop();
			doNotify(notification);
		} else {
			notificationLabel.setText(notification.getMessage());
			notificationLabel.setIcon(notification.getIcon());
			notificationLabel.setToolTipText(notification.getDescription());
			notificationLabel.setForeground(notification.getForeground());
			// Drops the previous notification's buttons before adding this one's.
			notificationActions.removeAll();
			for (Action action : notification.getActions()) {
				JButton button = createActionButton(action);
				notificationActions.add(button);
			}
			JXCollapsiblePane control = getNotificationControl();
			control.getContentPane().setBackground(notification.getBackground());
			control.setCollapsed(false);
			if (this.notification != null) {
				history.push(this.notification);
			}
			this.notification = notification;
		}
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JXCollapsiblePane control = factory.createCollapsiblePanel();
		control.setOpaque(true);
		control.setCollapsed(true);
		JComponent notificationArea = factory.createPanel(new BorderLayout());
		notificationArea.setBorder(new EmptyBorder(8, 5, 8, 5));
		notificationArea.setOpaque(false);
		this.notificationLabel = factory.createLabel();
		this.notificationLabel.setOpaque(false);
		this.notificationActions = factory.createPanel();
		this.notificationActions.setOpaque(false);
		notificationArea.add(this.notificationLabel, BorderLayout.CENTER);
		notificationArea.add(this.notificationActions, BorderLayout.EAST);
		JPanel content = factory.createPanel(new BorderLayout());
		content.setOpaque(false);
		content.add(notificationArea, BorderLayout.CENTER);
		ActionMap actionMap = getActionMap();

		JButton clearButton = createActionButton(actionMap.get("clear"));
		content.add(clearButton, BorderLayout.EAST);
		factory.setControlBorder(content, 1, 0, 0, 0);
		control.add(content);
		initColors();
		return control;
	}

	/**
	 * Buttons with an icon are drawn flat: text hidden, and no border, focus ring, fill or
	 * opacity. Buttons without an icon keep the standard look and show their text.
	 */
	protected JButton createActionButton(Action action) {
		ComponentFactory factory = ComponentFactory.getInstance();
		JButton button = factory.createButton(action);
		boolean icon = button.getIcon() != null;
		button.setHideActionText(icon);
		button.setBorderPainted(!icon);
		button.setFocusPainted(!icon);
		button.setContentAreaFilled(!icon);
		button.setOpaque(!icon);
		return button;
	}

	protected void initColors() {
		// Must run after the label exists, since the default colors are read from it. Keys look
		// like notification.<severity>.background.dark.color. The theme is read only once, at
		// control creation.
		ResourceMap resourceMap = getResourceMap();
		this.defaultBackground = this.notificationLabel.getBackground();
		this.defaultForeground = this.notificationLabel.getForeground();
		String theme = Theme.isDark() ? "dark" : "light";
		for (LogLevel severity : LogLevel.values()) {
			Color background = resourceMap.getColor("notification." + severity + ".background." + theme + ".color");
			backgrounds.put(severity, background);
			Color foreground = resourceMap.getColor("notification." + severity + ".foreground." + theme + ".color");
			foregrounds.put(severity, foreground);
		}
	}

	@Override
	@at.faw.application.Action(enabledProperty = "clearEnabled")
	public void clear() {
		accept();
	}

	public boolean isClearEnabled() {
		return clearEnabled;
	}

	/**
	 * Also sets the action's enabled flag directly, so the change shows at once without the
	 * enabled property being checked again.
	 */
	public void setClearEnabled(boolean clearEnabled) {
		this.clearEnabled = clearEnabled;
		getActionMap().get("clear").setEnabled(clearEnabled);
	}

}
