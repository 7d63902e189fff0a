/*
 * A popup menu that proxies added actions through ActionSupport and, like XMenu, skips a separator
 * when the last visible entry already is one.
 */
package at.faw.swing;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class XPopupMenu extends JPopupMenu implements XMenuComponent {
	private static final long serialVersionUID = 1L;

	public XPopupMenu() {
		super();
	}

	public XPopupMenu(String label) {
		super(label);
	}

	@Override
	public JMenuItem add(Action action) {
		return super.add(ActionSupport.proxy(action));
	}

	@Override
	public void addSeparator() {
		if (isSeparatorAllowed()) {
			super.addSeparator();
		}
	}

	/**
	 * Walks the components from the end, ignoring hidden ones; an empty popup, or one with only
	 * hidden entries, returns true.
	 */
	protected boolean isSeparatorAllowed() {
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component component = getComponent(i);
			if ((component instanceof JSeparator) && component.isVisible()) {
				return false;
			} else if (component.isVisible()) {
				return true;
			}
		}
		return true;
	}
}
