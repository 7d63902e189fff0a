/*
 * Builds a status bar with a toolbar row and, below it, a message label, a progress bar and a busy
 * indicator. It updates them from task monitor property events. Messages are cleared by a one-shot
 * Swing timer. Clicking the busy indicator opens a task dialog for the monitor. Components exist
 * only after createControl, so the setters and the event handler act only once the control has
 * been created. onControlCreated registers the bar with the monitor.
 */
package at.faw.alfresco.ezuno.application.ui.statusbar;

import at.faw.alfresco.ezuno.application.ui.components.AbstractViewComponent;
import at.faw.alfresco.ezuno.application.ui.dialogs.TaskDialog;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.application.ResourceMap;
import at.faw.application.TaskMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXBusyLabel;

public class StatusBar extends AbstractViewComponent implements PropertyChangeListener {

	private Insets zeroInsets = new Insets(0, 0, 0, 0);

	private JLabel messageLabel;

	private JProgressBar progressBar;

	private JXBusyLabel busyLabel;

	/**
	 * Read from the resource map in createControl; it stays 0 before then, and setMessage(String)
	 * then passes 0, so no auto-clear happens.
	 */
	private int messageTimeout;

	private Timer messageTimer;

	private boolean progressEnabled = false;

	private JToolBar toolBar;

	private TaskMonitor monitor;

	public StatusBar(TaskMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public void setProgressEnabled(boolean progressEnabled) {
		this.progressEnabled = progressEnabled;
		// Before the control exists, only the flag is stored; createControl applies it when the
		// progress bar is made.
		if (isControlCreated()) {
			progressBar.setVisible(progressEnabled);
		}
	}

	public boolean isProgressEnabled() {
		return progressEnabled;
	}

	public void setMessage(String text) {
		setMessage(text, messageTimeout);
	}

	public void setMessage(String text, int timeout) {
		// Text sent before the control is created is dropped, not queued.
		if (isControlCreated()) {

			messageLabel.setText(StringUtils.trimToEmpty(text));

			// Start timer for automatically clearing the text after the timeout.

			if (timeout > 0) {
				// The delay is in milliseconds. restart drops any pending countdown, so each new
				// message gets the full timeout. A timeout of 0 or less starts no timer.
				messageTimer.setDelay(timeout);
				messageTimer.restart();
			}
		}
	}

	/**
	 * The same constraints object is reused for every component, so each field is reset to avoid
	 * carrying over settings from the previous add.
	 */
	private void initGridBagConstraints(GridBagConstraints c) {
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = GridBagConstraints.RELATIVE;
		c.gridy = GridBagConstraints.RELATIVE;
		c.insets = zeroInsets;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
	}

	// Implementation of the java.beans.PropertyChangeListener interface.

	@Override
	public void propertyChange(PropertyChangeEvent e) {

		// Events arriving before creation are ignored, because the widgets are still null.
		if (isControlCreated()) {

			String propertyName = e.getPropertyName();

			if ("started".equals(propertyName)) {
				busyLabel.setBusy(true);
				progressBar.setEnabled(true);
				progressBar.setIndeterminate(true);

			} else if ("done".equals(propertyName)) {
				busyLabel.setBusy(false);
				progressBar.setIndeterminate(false);
				progressBar.setEnabled(false);
				progressBar.setValue(0); // reset

			} else if ("message".equals(propertyName)) {
				final String text = (String) e.getNewValue();
				setMessage(text);

			} else if ("progress".equals(propertyName)) {
				// Assumes the new value is an Integer within the bar's 0 to 100 range.
				int value = (Integer) e.getNewValue();
				progressBar.setEnabled(true);
				progressBar.setIndeterminate(false);
				progressBar.setValue(value);
			}
		}
	}

	@Override
	protected Component createControl() {

		ComponentFactory factory = ComponentFactory.getInstance();

		// Main panel.

		JPanel control = factory.createPanel(new BorderLayout());

		// Status bar panel.

		JPanel bar = factory.createPanel(new GridBagLayout());
		control.add(bar, BorderLayout.CENTER);

		// Border for status bar panel.

		factory.setControlBorder(bar, 1, 0, 0, 0, 2, 2, 2, 2);

		messageLabel = factory.createLabel();

		toolBar = factory.createToolBar();

		progressBar = new JProgressBar(0, 100);
		progressBar.setVisible(progressEnabled);
		busyLabel = factory.createBusyLabel(new Dimension(18, 18));

		ResourceMap resourceMap = getResourceMap();

		messageTimeout = resourceMap.getInteger("messageTimeout");

		messageTimer = new Timer(messageTimeout, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				messageLabel.setText("");
			}
		});

		// One-shot, so the label is cleared once per message rather than repeatedly.
		messageTimer.setRepeats(false);

		// Disabled until a "started" or "progress" event enables it.
		progressBar.setEnabled(false);

		GridBagConstraints c = new GridBagConstraints();

		// Toolbar.

		initGridBagConstraints(c);
		// REMAINDER ends the first row with the toolbar, so the message, progress bar and busy
		// label share the second row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets = new Insets(2, 2, 2, 2);
		bar.add(toolBar, c);

		// Message.

		initGridBagConstraints(c);
		c.insets = new Insets(2, 2, 2, 2);
		// The message takes all spare width on its row, keeping the progress bar and busy label at
		// their preferred sizes on the right.
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		bar.add(messageLabel, c);

		// Progressbar.

		initGridBagConstraints(c);
		c.insets = new Insets(2, 2, 2, 2);
		bar.add(progressBar, c);

		// Busy label.

		initGridBagConstraints(c);
		c.insets = new Insets(2, 2, 2, 4);
		bar.add(busyLabel, c);

		return control;
	}

	@Override
	protected void onControlCreated() {

		// Registered only here, after createControl has built the widgets the handler updates.
		monitor.addPropertyChangeListener(this);

		// Handle task monitor on mouse click.

		busyLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (MouseSupport.isLeftKey(e)) {
					// Only a single left click opens the dialog; double clicks and other buttons
					// are ignored.
					if (e.getClickCount() == 1) {
						TaskDialog dialog = new TaskDialog(monitor);
						dialog.show(findRootFrame());
					}
				}
			}
		});

		busyLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
