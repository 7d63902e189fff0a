/*
 * Blocks input to a window by covering its root pane with a glass pane that shows a message, and
 * hides the pane again when done. blockWhile runs a task between block and unblock on the calling
 * thread, logs any failure, rethrows it, and always unblocks. block installs a new glass pane on
 * every call, while unblock only hides the one in place. Both do nothing when the component has no
 * showing root pane.
 */
package at.faw.swing;

import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.support.Colors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XWindowBlocker {
	
	private static Logger logger = LoggerFactory.getLogger(XWindowBlocker.class);
	
	private static class BlockingGlassPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private BlockingGlassPanel(Object message) {
			ComponentFactory componentFactory = ComponentFactory.getInstance();
			setOpaque(false);
			setLayout(new BorderLayout());
            JPanel control = componentFactory.createPanel();
            control.setOpaque(true);
            control.setBackground(Theme.isDark() ? Colors.DARK_BLOCK : Colors.LIGHT_BLOCK);
            control.setLayout(new GridBagLayout());
            // A Component message is shown as given, centred; any other value becomes centred
            // label text, and null becomes empty text.
            if (message instanceof Component) {
            	control.add((Component)message, new GridBagConstraints());
            }
            else {
            	control.add(componentFactory.createLabel(Objects.toString(message, ""), SwingConstants.CENTER), new GridBagConstraints());
            }
            add(control, BorderLayout.CENTER);
            // The empty listeners make the glass pane take key and mouse events, so components
            // beneath receive none. Keys reach it once it holds the focus (see block), and Tab
            // moves the focus among the message's own controls, not on to a component beneath.
            setFocusCycleRoot(true);
            addKeyListener(new KeyAdapter() {});
            addMouseListener(new MouseAdapter() {});
            addMouseMotionListener(new MouseMotionAdapter() {});
		}
		
	}
	
	public static void blockWhile(Component component, Runnable runnable) {
		blockWhile(component, null, runnable);
	}
	
	public static void blockWhile(Component component, Object message, Runnable runnable) {
		// A null component runs the task with no blocking at all.
		if (component != null) {
			block(component, message);
		}
		try {
			runnable.run();
		} catch (RuntimeException x) {
			logger.error("Error performing operation", x);
			throw x;
		} catch (Error x) {
			logger.error("Error performing operation", x);
			throw x;
		} finally {
			if (component != null) {
				unblock(component);
			}
		}
	}
	
	public static void block(Component component) {
		block(component, null);
	}
	
	public static void block(Component component, Object message) {
		JRootPane rootPane = SwingUtilities.getRootPane(component);
		if (rootPane != null && rootPane.isShowing()) {
			rootPane.setGlassPane(new BlockingGlassPanel(message));
			rootPane.getGlassPane().setVisible(true);
			// Taking the focus routes key events to the glass pane, where its empty key listener
			// absorbs them.
			rootPane.getGlassPane().requestFocusInWindow();
		}
	}
	
	public static void unblock(Component component) {
		JRootPane rootPane = SwingUtilities.getRootPane(component);
		if (rootPane != null && rootPane.isShowing()) {
			Component glassPane = rootPane.getGlassPane();
			// Only hides the pane; it stays installed until the next block replaces it.
			if (glassPane != null && glassPane.isVisible()) {
				glassPane.setVisible(false);
			}
		}
	}
	
}
