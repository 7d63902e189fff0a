/*
 * Each method tests a mouse event for one gesture. Null or already consumed events never match,
 * and a match consumes the event so later listeners skip it, except in isLeftKey.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseSupport {

	public static boolean isOpenTrigger(MouseEvent e){
		if (e!= null && !e.isConsumed()){
			// Only a left-button double click matches; a triple click fails because the count must
			// be exactly 2.
			if ((e.getClickCount() == 2) && SwingUtilities.isLeftMouseButton(e)){
				e.consume();
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public static boolean isLeftKey(MouseEvent e){
		if (e!= null && !e.isConsumed()){
			if (SwingUtilities.isLeftMouseButton(e)){
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public static boolean isRightKey(MouseEvent e){
		if (e!= null && !e.isConsumed()){
			if (SwingUtilities.isRightMouseButton(e)){
				e.consume();
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public static boolean isPopupTrigger(MouseEvent e){
		if (e!= null && !e.isConsumed()){
			if (e.isPopupTrigger()){
				e.consume();
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

}
