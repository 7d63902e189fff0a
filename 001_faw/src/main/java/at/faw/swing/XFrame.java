/*
 * Adds to the SwingX frame a separate map of client properties; the constructors only forward to
 * JXFrame.
 */
package at.faw.swing;

import java.awt.GraphicsConfiguration;
import java.util.HashMap;
import java.util.Map;

import org.jdesktop.swingx.JXFrame;

public class XFrame extends JXFrame {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> clientProperties;

	public XFrame() {
		super();
	}

	public XFrame(GraphicsConfiguration gc) {
		super(gc);
	}

	public XFrame(String title, boolean exitOnClose) {
		super(title, exitOnClose);
	}

	public XFrame(String title, GraphicsConfiguration gc, boolean exitOnClose) {
		super(title, gc, exitOnClose);
	}

	public XFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
	}

	public XFrame(String title) {
		super(title);
	}

	public Map<String, Object> getClientProperties() {
		// Created empty on the first call; later calls return that same map, which callers change
		// in place.
		if (clientProperties == null) {
			clientProperties = new HashMap<String, Object>();
		}
		return clientProperties;
	}
}
