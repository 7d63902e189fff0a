package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TooManyListenersException;

import javax.swing.JTree;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds itself as an extra listener to the tree's existing DropTarget. It expands a collapsed row
 * after the pointer has hovered over it for the delay. Only one row is pending at a time, and
 * currentRow is -1 when none is pending.
 */
public class TreeExpandDropHandler implements DropTargetListener {

	private Logger logger = LoggerFactory.getLogger(TreeExpandDropHandler.class);
	private int currentRow;
	private Timer timer;
	private JTree tree;
	private boolean select;

	/**
	 * Constructs a new TreeExpandDropHandler for the given tree. The tree must
	 * have a DropTarget installed already.
	 *
	 * The new TreeExpandDropHandler will extend the DropTarget by a
	 * DropTargetListener that will expand the rows of the tree after hovering
	 * for one second and will not set the selection.
	 *
	 * @param tree The {@link JTree} for which the new TreeExpandDropHandler is
	 *   responsible. Its DropTarget will be extended by a DropTargetListener.
	 */
	public TreeExpandDropHandler(JTree tree) {
		this(tree, 1000, false);
	}

	/**
	 * Constructs a new TreeExpandDropHandler for the given tree. The tree must
	 * have a DropTarget installed already.
	 *
	 * The new TreeExpandDropHandler will extend the DropTarget by a
	 * DropTargetListener that will expand the rows of the tree after hovering
	 * for one second and will set the selection depending on the given value.
	 *
	 * @param tree The {@link JTree} for which the new TreeExpandDropHandler is
	 *   responsible. Its DropTarget will be extended by a DropTargetListener.
	 * @param select Whether expanding a row will select the row at the same
	 *   time.
	 */
	public TreeExpandDropHandler(JTree tree, boolean select) {
		this(tree, 1000, select);
	}

	/**
	 * Constructs a new TreeExpandDropHandler for the given tree. The tree must
	 * have a DropTarget installed already.
	 *
	 * The new TreeExpandDropHandler will extend the DropTarget by a
	 * DropTargetListener that will expand the rows of the tree after hovering
	 * for a number of milliseconds as specified by the given argument and will
	 * set the selection depending on the given value.
	 *
	 * @param tree The {@link JTree} for which the new TreeExpandDropHandler is
	 *   responsible. Its DropTarget will be extended by a DropTargetListener.
	 * @param delay The hover time in milliseconds before a row is expanded.
	 * @param select Whether expanding a row will select the row at the same
	 *   time.
	 */
	public TreeExpandDropHandler(JTree tree, int delay, boolean select) {
		this.tree = tree;
		this.currentRow = -1;
		this.select = select;
		this.timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				execute();
			}
		});
		// The timer is single-shot, so each hover expands the row at most once. A new start comes
		// only from startTimer.
		this.timer.setRepeats(false);
		DropTarget dropTarget = tree.getDropTarget();
		// Without a drop target the handler is built but never receives drag events.
		if(dropTarget == null) {
			this.logger.warn("No drop target was found for the given tree. This is " +
					"an extension to a drop target an cannot be installed without " +
					"any existing drop target.");
			return;
		}
		try {
			// If the drop target refuses another listener, the handler stays uninstalled and the
			// failure is only logged.
			dropTarget.addDropTargetListener(this);
		} catch (TooManyListenersException e) {
			this.logger.error("The drop target listener could not be installed " +
					"because there is already another listener installed.", e);
		}
	}

	protected void execute() {
		if(currentRow > -1) {
			tree.expandRow(currentRow);
			onExpand(currentRow);
			if(select) {
				// The lead row is read before the selection changes, so onSelection gets the
				// previous row, or -1 when nothing was selected.
				int row = tree.getLeadSelectionRow();
				tree.setSelectionRow(currentRow);
				onSelection(row, currentRow);
			}
			// Clearing the row lets the same row be queued again later, for example after it has
			// been collapsed.
			currentRow = -1;
		}
	}

	/**
	 * This method is called when a row was expanded.
	 * @param row The row that was expanded.
	 */
	protected void onExpand(int row) { }

	/**
	 * This method is called when the selection changed caused by a mouse hover.
	 * @param prevRow The row that was selected before the selection changed by
	 *   this class. -1 means that there was no selection before.
	 * @param row The row that is now set for selection.
	 */
	protected void onSelection(int prevRow, int row) { }

	protected void startTimer(int row) {
		// dragOver arrives continuously. Ignoring -1 (no row under the pointer) and the row
		// already pending keeps the delay from being restarted on every event.
		if((row < 0) || (currentRow == row)) {
			return;
		}
		// Rows that are already expanded are not queued.
		if(tree.isExpanded(row)) {
			return;
		}
		// Moving to another row restarts the full delay for that row.
		if(timer.isRunning()) {
			timer.stop();
		}
		currentRow = row;
		timer.start();
	}

	/**
	 * currentRow is cleared only while the timer runs; once it has fired, execute() has already
	 * cleared it.
	 */
	protected void stopTimer() {
		if(timer.isRunning()) {
			timer.stop();
			currentRow = -1;
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Entering, changing the action, dropping or leaving cancels any pending expansion.
		stopTimer();
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		stopTimer();
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		Point location = dtde.getLocation();
		int row = tree.getRowForLocation(location.x, location.y);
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
