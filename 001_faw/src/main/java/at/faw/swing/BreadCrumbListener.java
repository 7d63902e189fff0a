package at.faw.swing;

import java.util.EventListener;

/**
 * Notified when the user selects a crumb of an XBreadCrumb.
 */
public interface BreadCrumbListener<T> extends EventListener {

	/**
	 * How the crumb was selected.
	 */
	enum ListSelectionType {
		/** A click on the crumb. */
		CLICK
	}

	void selected(ListSelectionType type, T crumb);
}
