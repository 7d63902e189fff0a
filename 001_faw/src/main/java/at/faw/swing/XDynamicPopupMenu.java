package at.faw.swing;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Popup menu whose items are built each time it is shown: load() runs just before it becomes
 * visible, after the items of the previous showing have been removed.
 */
public abstract class XDynamicPopupMenu extends XPopupMenu {
	private static final long serialVersionUID = 1L;

	public XDynamicPopupMenu() {
		super();
		installLoader();
	}

	public XDynamicPopupMenu(String label) {
		super(label);
		installLoader();
	}

	private void installLoader() {
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				removeAll();
				load();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	protected abstract void load();
}
