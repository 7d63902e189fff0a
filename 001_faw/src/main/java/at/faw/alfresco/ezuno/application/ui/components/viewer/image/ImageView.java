/*
 * Shows an image with a rectangular selection the user can drag out and capture, and rotates the
 * image by quarter turns. The inner mouse listener drives the selection: a left press sets the
 * anchor, dragging resizes the rectangle, and a popup trigger publishes it as a "selection"
 * property change. The open trigger toggles editable mode, and while editable no selection is
 * started or extended. Captures copy the screen pixels under the selection using a java.awt.Robot,
 * not the image data.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.image;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.jdesktop.swingx.JXImageView;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.util.PaintUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image view with a rectangular selection that can be captured as an image
 * and with clockwise and counterclockwise rotation.
 */
public class ImageView extends JXImageView {
	public static final String PROP_SCALE = "scale";
	public static final String PROP_EDITABLE = "editable";
	public static final String PROP_IMAGE = "image";
	public static final String PROP_SELECTION = "selection";

	private static Logger logger = LoggerFactory
			.getLogger(ImageView.class);

	private static final long serialVersionUID = 1L;

	/**
	 * True only while super.setImage runs, so scale changes and repaints fired from inside it are
	 * dropped.
	 */
	private boolean refreshing;
	private Rectangle selection;
	/**
	 * Press point that extendSelection measures against, so dragging up or left still yields a
	 * positive width and height.
	 */
	private Point anchor;
	/**
	 * Stays null if the Robot cannot be created, and getSubImage then returns null.
	 */
	private Robot robot;

	public ImageView() {
		setBackgroundPainter(new MattePainter(PaintUtils.getCheckerPaint(
				ComponentFactory.getInstance().getComponentBackground(),
				Colors.darker(
						ComponentFactory.getInstance().getComponentBackground(),
						0.95), 50)));
		CaptureListener listener = new CaptureListener();
		addMouseListener(listener);
		addMouseMotionListener(listener);
		try {
			robot = new Robot();
		} catch (Exception e) {
			logger.error("Error creating robot", e);
		}
	}

	public synchronized void setImage(Image image, double scale) {
		// suppress scale changes and repaints triggered while the image is set
		refreshing = true;
		try {
			super.setImage(image);
		} finally {
			refreshing = false;
		}
		// Runs after the flag is cleared, so this scale takes effect instead of being dropped.
		setScale(scale);
		repaint();
	}

	@Override
	public void setScale(double scale) {
		if (refreshing)
			return;
		super.setScale(scale);
	}

	@Override
	public void repaint() {
		if (refreshing)
			return;
		super.repaint();
	}

	/**
	 * A plain click leaves a 0x0 rectangle from startSelection, which is reported as no selection.
	 */
	public Rectangle getSelection() {
		if (hasSelection())
			return selection;
		return null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Rectangle selection = getSelection();
		if (selection != null) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(Color.RED);
			g2d.draw(selection);
		}
	}

	public BufferedImage getSelectionAsImage() {
		return getSubImage(getSelection());
	}

	public BufferedImage getSubImage(Rectangle area) {
		if (area != null && robot != null) {
			if (area.isEmpty())
				return null;
			int x = (int) area.getX();
			int y = (int) area.getY();
			int w = (int) area.getWidth();
			int h = (int) area.getHeight();
			try {
				// Starts one pixel inside and shrinks width and height by one, leaving out the red
				// outline drawn by paintComponent. Selection (10,10,20,20) has its outline at 10
				// and 30, and the capture covers 11 to 29.
				Point target = new Point(x + 1, y + 1);
				SwingUtilities.convertPointToScreen(target, this);
				Rectangle captureArea = new Rectangle((int) target.getX(),
						(int) target.getY(), w - 1, h - 1);
				return robot.createScreenCapture(captureArea);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean hasSelection() {
		return selection != null && !selection.isEmpty();
	}

	protected void startSelection(Point p) {
		anchor = p;
		selection = new Rectangle(anchor);
		repaint();
	}

	protected void extendSelection(Point p) {
		if (selection == null)
			return;
		// Anchor (50,40) dragged to (30,60) gives bounds (30,40,20,20).
		selection.setBounds((int) Math.min(anchor.x, p.getX()),
				(int) Math.min(anchor.y, p.getY()),
				(int) Math.abs(p.getX() - anchor.x),
				(int) Math.abs(p.getY() - anchor.y));
		repaint();
	}

	protected void acceptSelection() {
		// A null old value makes the event fire even when the rectangle is unchanged.
		firePropertyChange(PROP_SELECTION, null, selection);
	}

	protected void stopSelection() {
		selection = null;
		repaint();
	}

	public void setMoveable(boolean moveable) {
		setEditable(moveable);
	}

	@Override
	public void setEditable(boolean editable) {
		// With a transfer handler set, turning editing on is refused, while turning it off still
		// passes.
		if (getTransferHandler() != null && editable)
			return;
		super.setEditable(editable);
	}

	public void rotateCounterClockwise() {
		Image img = getImage();
		// convert to BufferedImage
		BufferedImage src = new BufferedImage(img.getWidth(null),
				img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		BufferedImage dst = new BufferedImage(img.getHeight(null),
				img.getWidth(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) src.getGraphics();
		try {
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}

		// The translate applies first and the rotation second, mapping source (x,y) to (y, w-x).
		// The top-right corner (w,0) lands at (0,0), so the result fits the h-wide, w-tall
		// destination.
		AffineTransform trans = AffineTransform.getRotateInstance(
				-Math.PI / 2.0f, 0, 0);
		trans.translate(-src.getWidth(), 0);

		BufferedImageOp op = new AffineTransformOp(trans,
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		op.filter(src, dst);
		setImage(dst);
	}

	public void rotateClockwise() {
		Image img = getImage();
		// convert to BufferedImage
		BufferedImage src = new BufferedImage(img.getWidth(null),
				img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		BufferedImage dst = new BufferedImage(img.getHeight(null),
				img.getWidth(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) src.getGraphics();
		try {
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}

		// The translate applies first and the rotation second, mapping source (x,y) to (h-y, x).
		// The bottom-left corner (0,h) lands at (0,0).
		AffineTransform trans = AffineTransform.getRotateInstance(
				Math.PI / 2.0f, 0, 0);
		trans.translate(0, -src.getHeight());

		BufferedImageOp op = new AffineTransformOp(trans,
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		op.filter(src, dst);
		setImage(dst);
	}

	private class CaptureListener extends MouseInputAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (MouseSupport.isOpenTrigger(e)) {
				// toggle editing
				boolean editable = !isEditable();
				setEditable(editable);
				if (editable) {
					stopSelection();
				}
			} else if (e.isPopupTrigger()) {
				// accept selection
				acceptSelection();
			} else if (!isEditable() && MouseSupport.isLeftKey(e)) {
				// start selection
				startSelection(e.getPoint());
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// The popup trigger is checked here as well as on press, since it can arrive on either
			// event.
			if (e.isPopupTrigger()) {
				acceptSelection();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (!isEditable())
				extendSelection(e.getPoint());
		}
	}
}
