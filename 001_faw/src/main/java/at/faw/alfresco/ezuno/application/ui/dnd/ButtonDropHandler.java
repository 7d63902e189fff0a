/*
 * Clicks a button once a drag has hovered over it for a set delay. Each installed button gets a
 * DropTarget: entering starts one shared one-shot Swing timer, and exiting or dropping stops it
 * and forgets the button. Only one button can be pending at a time, because enter is ignored while
 * currentButton is set.
 */
package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Timer;

public class ButtonDropHandler {
	private AbstractButton currentButton = null;
	private Timer timer;

	public ButtonDropHandler() {
		// The default delay is 750 milliseconds.
		this(750);
	}

	public ButtonDropHandler(int delay) {
		timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentButton != null) {
					currentButton.requestFocusInWindow();
					currentButton.doClick();
					currentButton = null;
				}
			}
		});
		timer.setRepeats(false);
	}

	public void install(AbstractButton button) {
		new DropTarget(button, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				stopTimer();
			};

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				// Selected or disabled buttons never start the timer.
				if (!button.isSelected() && button.isEnabled() && currentButton == null) {
					currentButton = button;
					startTimer();
				}
			}

			@Override
			public void dragExit(DropTargetEvent dte) {
				stopTimer();
			}
		});
	}

	protected void startTimer() {
		timer.start();
	}

	protected void stopTimer() {
		// currentButton is cleared here only while the timer still runs; once it has fired, the
		// listener has already cleared it.
		if (timer.isRunning()) {
			timer.stop();
			currentButton = null;
		}
	}
}
