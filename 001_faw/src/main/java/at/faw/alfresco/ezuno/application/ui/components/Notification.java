package at.faw.alfresco.ezuno.application.ui.components;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * One message of the notification bar, with its colors, optional icon and tool-tip description
 * and the actions offered as buttons beside it.
 */
public class Notification {

	private String message;

	private String description;

	private Icon icon;

	private Color foreground;

	private Color background;

	private List<Action> actions = new ArrayList<Action>();

	public Notification(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return description;
	}

	public Icon getIcon() {
		return icon;
	}

	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	/**
	 * The live list: actions added to it are shown as buttons.
	 */
	public List<Action> getActions() {
		return actions;
	}
}
