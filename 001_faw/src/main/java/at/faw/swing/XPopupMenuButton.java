/*
 * Each action event of the button, from a mouse click or a key press, calls showPopupMenu, which
 * shows the given popup in the button's own coordinates.
 */
package at.faw.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Button that opens a popup menu below itself when pressed.
 */
public class XPopupMenuButton extends JButton {
	private static final long serialVersionUID = 1L;

	private final JPopupMenu popupMenu;

	public XPopupMenuButton(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPopupMenu();
			}
		});
	}

	protected void showPopupMenu() {
		// y equal to the button's height puts the popup's top edge at the button's bottom edge,
		// aligned with its left side.
		popupMenu.show(this, 0, getHeight());
	}
}
