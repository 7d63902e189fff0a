package at.faw.alfresco.ezuno.application.ui.list;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Runs an action on the selected list entries by double click or by the Enter key. The list is
 * the source of the action event, and a disabled action is not run.
 */
public class ListAction extends MouseAdapter {

	private static final KeyStroke ENTER = KeyStroke.getKeyStroke("ENTER");

	private JList<?> list;

	private Action action;

	public ListAction(JList<?> list, Action action) {
		this.list = list;
		this.action = action;
		list.getInputMap(JComponent.WHEN_FOCUSED).put(ENTER, action);
		list.getActionMap().put(action, action);
		list.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a double click of the left button on an entry counts, not one on the empty area
		// below the entries.
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
			int index = list.locationToIndex(e.getPoint());
			if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint()) && action.isEnabled()) {
				action.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}
}
