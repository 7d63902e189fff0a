package at.faw.alfresco.ezuno.application.ui.dnd;

import at.faw.swing.XTreeTable;

import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TooManyListenersException;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same hover-to-expand behaviour as TreeExpandDropHandler, for an XTreeTable, but without the
 * onExpand and onSelection hooks.
 */
public class TreeTableExpandDropHandler implements DropTargetListener {

	private Logger logger = LoggerFactory.getLogger(TreeTableExpandDropHandler.class);
	private int currentRow;
	private Timer timer;
	private XTreeTable tree;
	private boolean select;

	/**
	 * Constructs a new TreeTableExpandDropHandler for the given tree. The tree
	 * must have a DropTarget installed already.
	 *
	 * The new TreeTableExpandDropHandler will extend the DropTarget by a
	 * DropTargetListener that will expand the rows of the tree after hovering
	 * for one second and will not set the selection.
	 *
	 * @param tree The {@link XTreeTable} for which the new
	 *   TreeTableExpandDropHandler is responsible. Its DropTarget will be
	 *   extended by a DropTargetListener.
	 */
	public TreeTableExpandDropHandler(XTreeTable tree) {
		this(tree, 1000, false);
	}

	/**
	 * Constructs a new TreeTableExpandDropHandler for the given tree. The tree
	 * must have a DropTarget installed already.
	 *
	 * The new TreeTableExpandDropHandler will extend the DropTarget by a
	 * DropTargetListener that will expand the rows of the tree after hovering
	 * for one second and will set the selection depending on the given value.
	 *
	 * @param tree The {@link XTreeTable} for which the new
	 *   TreeTableExpandDropHandler is responsible. Its DropTarget will be
	 *   extended by a DropTargetListener.
	 * @param select Whether expanding a row will select the row at the same
	 *   time.
	 */
	public TreeTableExpandDropHandler(XTreeTable tree, boolean select) {
		this(tree, 1000, select);
	}

	/**
	 * Constructs a new TreeTableExpandDropHandler for the given tree. The tree
	 * must have a DropTarget installed already.
	 *
	 * The new TreeTableExpandDropHandler will extend the DropTarget by a
	 * DropTargetListener that will expand the rows of the tree after hovering
	 * for a number of milliseconds as specified by the given argument and will
	 * set the selection depending on the given value.
	 *
	 * @param tree The {@link XTreeTable} for which the new
	 *   TreeTableExpandDropHandler is responsible. Its DropTarget will be
	 *   extended by a DropTargetListener.
	 * @param delay The hover time in milliseconds before a row is expanded.
	 * @param select Whether expanding a row will select the row at the same
	 *   time.
	 */
	public TreeTableExpandDropHandler(XTreeTable tree, int delay, boolean select) {
		this.tree = tree;
		this.currentRow = -1;
		this.select = select;
		this.timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				execute();
			}
		});
		// Single-shot, so a hover expands the row at most once until startTimer runs again.
		this.timer.setRepeats(false);
		DropTarget dropTarget = tree.getDropTarget();
		// Without a drop target the handler is built but receives no drag events.
		if(dropTarget == null) {
			this.logger.warn("No drop target was found for the given tree. This is " +
					"an extension to a drop target an cannot be installed without " +
					"any existing drop target.");
			return;
		}
		try {
			// A refused listener leaves the handler uninstalled; the failure is only logged.
			dropTarget.addDropTargetListener(this);
		} catch (TooManyListenersException e) {
			this.logger.error("The drop target listener could not be installed " +
					"because there is already another listener installed.", e);
		}
	}

	protected void execute() {
		if(currentRow >= 0) {
			tree.expandRow(currentRow);
			if(select) {
				// The selection is replaced by this single row.
				tree.setRowSelectionInterval(currentRow, currentRow);
			}
			// Clearing the row allows it to be queued again once it is collapsed.
			currentRow = -1;
		}
	}

	protected void startTimer(int row) {
		// dragOver repeats constantly. Skipping negative rows and the row already pending stops
		// the delay from restarting on each event.
		if((row < 0) || (currentRow == row)) {
			return;
		}
		if(tree.isExpanded(row)) {
			return;
		}
		// A different row restarts the full delay.
		if(timer.isRunning()) {
			timer.stop();
		}
		currentRow = row;
		timer.start();
	}

	protected void stopTimer() {
		// currentRow is reset only while the timer is running; after firing, execute() has already
		// reset it.
		if(timer.isRunning()) {
			timer.stop();
			currentRow = -1;
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Any of enter, action change, drop or exit cancels a pending expansion.
		stopTimer();
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		stopTimer();
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		Point location = dtde.getLocation();
		int row = tree.rowAtPoint(location);
		startTimer(row);
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		stopTimer();
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		stopTimer();
	}

}
