/*
 * A toolbar that drops a separator appended right after another visible one.
 */
package at.faw.swing;

import java.awt.Component;

import javax.swing.JToolBar;

public class XToolBar extends JToolBar {
	private static final long serialVersionUID = 1L;

	public XToolBar() {
		super();
	}

	public XToolBar(int orientation) {
		super(orientation);
	}

	public XToolBar(String name, int orientation) {
		super(name, orientation);
	}

	public XToolBar(String name) {
		super(name);
	}

	@Override
	public void addSeparator() {
		if (isSeparatorAllowed()) {
			super.addSeparator();
		}
	}

	/**
	 * Inserts at the given position without the check that addSeparator() applies; a null size
	 * gives the look-and-feel default separator size.
	 */
	public void addSeparator(int index) {
		JToolBar.Separator separator = new JToolBar.Separator(null);
		add(separator, index);
	}

	/**
	 * Same backward scan over visible components as in XMenu.
	 */
	protected boolean isSeparatorAllowed() {
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component component = getComponent(i);
			if ((component instanceof JToolBar.Separator) && component.isVisible()) {
				return false;
			} else if (component.isVisible()) {
				return true;
			}
		}
		return true;
	}
}
