/*
 * Common type for XMenu and XPopupMenu, so code can add items, actions and separators to either.
 */
package at.faw.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

public interface XMenuComponent extends MenuElement {
	JMenuItem add(JMenuItem menuItem);

	JMenuItem add(Action action);

	JMenuItem add(String text);

	void addSeparator();

	boolean isVisible();

	boolean isEnabled();
}
