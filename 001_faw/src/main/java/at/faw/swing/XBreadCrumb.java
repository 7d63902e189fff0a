package at.faw.swing;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Row of labels, one per element of a path, with a separator between them. A left click on a
 * label notifies the crumb listeners with that element while the bar is enabled. The formatter
 * decides each label's text, icon and cursor.
 */
public class XBreadCrumb<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "\u203A";

	/**
	 * Formats the label of one crumb; called again whenever the path or the enabled state
	 * changes.
	 */
	public interface BreadCrumbFormatter<T> {
		void format(XBreadCrumb<T> container, JLabel label, T pathNode, int index, boolean enabled);
	}

	private final List<BreadCrumbListener<T>> listeners = new ArrayList<>();

	private List<T> path = new ArrayList<>();

	private BreadCrumbFormatter<T> formatter = new BreadCrumbFormatter<T>() {
		@Override
		public void format(XBreadCrumb<T> container, JLabel label, T pathNode, int index, boolean enabled) {
			label.setText(String.valueOf(pathNode));
			label.setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
			label.setEnabled(enabled);
		}
	};

	public XBreadCrumb() {
		super(new FlowLayout(FlowLayout.LEADING, 2, 0));
		setOpaque(false);
	}

	public void addCrumbListener(BreadCrumbListener<T> listener) {
		listeners.add(listener);
	}

	/**
	 * A null formatter is ignored.
	 */
	public void setFormatter(BreadCrumbFormatter<T> formatter) {
		if (formatter != null) {
			this.formatter = formatter;
			rebuild();
		}
	}

	/**
	 * Shows the given elements from left to right; null or an empty array clears the bar.
	 */
	public void setPath(T[] path) {
		this.path = (path == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(path));
		rebuild();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		rebuild();
	}

	protected void rebuild() {
		removeAll();
		boolean enabled = isEnabled();
		for (int i = 0; i < path.size(); i++) {
			final T node = path.get(i);
			if (i > 0) {
				JLabel separator = new JLabel(SEPARATOR);
				separator.setEnabled(enabled);
				add(separator);
			}
			JLabel label = new JLabel();
			formatter.format(this, label, node, i, enabled);
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
						fireSelected(BreadCrumbListener.ListSelectionType.CLICK, node);
					}
				}
			});
			add(label);
		}
		revalidate();
		repaint();
	}

	protected void fireSelected(BreadCrumbListener.ListSelectionType type, T crumb) {
		// A copy, so a listener may add listeners or change the path while being notified.
		for (BreadCrumbListener<T> listener : new ArrayList<>(listeners)) {
			listener.selected(type, crumb);
		}
	}
}
