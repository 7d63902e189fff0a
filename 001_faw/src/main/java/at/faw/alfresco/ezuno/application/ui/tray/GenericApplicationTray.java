/*
 * Shows a tray icon whose image and tooltip follow the online state, and pops a tray balloon for
 * each message. Activating the icon toggles the windows. setOnline and showMessage affect the icon
 * only after install has created trayIcon. showMessage also forwards every message to the
 * application whether or not an icon exists.
 */
package at.faw.alfresco.ezuno.application.ui.tray;

import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.application.ResourceMap;
import at.faw.application.support.Platform;

import java.awt.AWTException;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tray backed by the AWT SystemTray. If the tray is unsupported or Platform.isEmbedded() is true,
 * trayIcon stays null and messages reach the application only through notify.
 */
public class GenericApplicationTray extends AbstractApplicationTray {

	private static final Logger logger = LoggerFactory.getLogger(GenericApplicationTray.class);
	/**
	 * Assigned in install before the add call, so it stays non-null even when adding to the system
	 * tray fails and is logged.
	 */
	private TrayIcon trayIcon;

	public void setOnline(boolean online) {
		if (trayIcon != null) {
			ResourceMap resourceMap = getResourceMap();
			// The image and tooltip are both taken from the resource map under the online or
			// offline key pair.
			ImageIcon imageIcon = resourceMap.getImageIcon(online ? "tray.online.icon"
					: "tray.offline.icon");
			trayIcon.setImage(imageIcon.getImage());
			trayIcon.setToolTip(resourceMap
					.getString(online ? "tray.online.title" : "tray.offline.title"));
		}

	}

	public void install() {
		if (SystemTray.isSupported() && !Platform.isEmbedded()) {
			ResourceMap resourceMap = getResourceMap();
			ImageIcon imageIcon = resourceMap.getImageIcon("tray.offline.icon");
			trayIcon = new TrayIcon(imageIcon.getImage());
			trayIcon.setToolTip(resourceMap.getString("tray.offline.title"));
			try {
				// An AWTException here is only logged, and install goes on to attach the listeners
				// and the popup to the icon.
				SystemTray.getSystemTray().add(trayIcon);
			} catch (AWTException e) {
				logger.error("Error adding tray icon to system tray", e);
			}
			// A single listener object handles both action events and mouse events of the icon.
			TrayIconActionListener listener = new TrayIconActionListener();
			trayIcon.addActionListener(listener);
			trayIcon.addMouseListener(listener);
			trayIcon.setPopupMenu(createPopupMenu());
		}

	}
    
	/**
	 * Returns an empty menu; subclasses override this to add items.
	 */
	protected PopupMenu createPopupMenu() {
		PopupMenu popup = new PopupMenu();
		return popup;
	}

	@Override
	public void showMessage(String caption, String text, LogLevel severity) {
		// The balloon is extra; super.showMessage still passes the message to the application's
		// notify.
		if (trayIcon != null)
			trayIcon.displayMessage(caption, text, getMessageType(severity));
		super.showMessage(caption, text, severity);
	}

	/**
	 * Map internal severity to tray icon severity.
	 */
	protected TrayIcon.MessageType getMessageType(LogLevel severity) {
		// The null check comes first because a switch on a null enum throws a
		// NullPointerException. DEBUG and TRACE map to NONE, and WARN maps to WARNING.
		if (severity == null)
			return TrayIcon.MessageType.NONE;
		switch (severity) {
		case DEBUG:
			return TrayIcon.MessageType.NONE;
		case ERROR:
			return TrayIcon.MessageType.ERROR;
		case INFO:
			return TrayIcon.MessageType.INFO;
		case TRACE:
			return TrayIcon.MessageType.NONE;
		case WARN:
			return TrayIcon.MessageType.WARNING;
		default:
			return TrayIcon.MessageType.NONE;
		}
	}

	public void unistall() {
		// Repeats the install condition and adds a null check, so remove is only called for an
		// icon that install created.
		if (SystemTray.isSupported() && !Platform.isEmbedded() 
				&& trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
		}
	}

	private class TrayIconActionListener extends MouseAdapter implements
			ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The toggle follows the active window's hidden state: if it is hidden only that
			// window is shown, otherwise every registered window is hidden.
			if (isHidden()) {
				show();
			} else {
			    hide();
			}
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
		}

	}

}
