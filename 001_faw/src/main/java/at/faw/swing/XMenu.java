/*
 * A menu that wraps added actions with ActionSupport.proxy and will not add a separator when the
 * last visible entry is already one.
 */
package at.faw.swing;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class XMenu extends JMenu implements XMenuComponent {
	private static final long serialVersionUID = 1L;

	public XMenu() {
		super();
	}

	public XMenu(Action action) {
		super(action);
	}

	public XMenu(String text, boolean b) {
		super(text, b);
	}

	public XMenu(String text) {
		super(text);
	}

	@Override
	public JMenuItem add(Action action) {
		return super.add(ActionSupport.proxy(action));
	}

	@Override
	public JMenuItem insert(Action action, int pos) {
		return super.insert(ActionSupport.proxy(action), pos);
	}

	@Override
	public void addSeparator() {
		if (isSeparatorAllowed()) {
			super.addSeparator();
		}
	}

	@Override
	public void insertSeparator(int index) {
		if (isSeparatorAllowed()) {
			super.insertSeparator(index);
		}
	}

	/**
	 * Scans from the last component backwards, skipping hidden ones. A visible separator blocks a
	 * new separator, any other visible component allows it, and an empty or all-hidden menu also
	 * allows it. Example: A, separator, hidden B gives false.
	 */
	protected boolean isSeparatorAllowed() {
		for (int i = getMenuComponentCount() - 1; i >= 0; i--) {
			Component component = getMenuComponent(i);
			if ((component instanceof JSeparator) && component.isVisible()) {
				return false;
			} else if (component.isVisible()) {
				return true;
			}
		}
		return true;
	}
}
