package at.faw.swing;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu whose items are built each time it is opened: load() runs on every selection, after the
 * items of the previous opening have been removed.
 */
public abstract class XDynamicMenu extends XMenu {
	private static final long serialVersionUID = 1L;

	public XDynamicMenu() {
		super();
		installLoader();
	}

	public XDynamicMenu(String text) {
		super(text);
		installLoader();
	}

	private void installLoader() {
		addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				removeAll();
				load();
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
	}

	protected abstract void load();
}
