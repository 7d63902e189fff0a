/*
 * Shows a result's message in a tooltip-styled popup placed 10 pixels right of and 25 pixels below
 * the control's top-left screen corner, and hides it after 3000 ms with a one-shot Swing timer.
 * Results without a message show nothing, and each call opens its own popup with its own timer.
 */
package at.faw.alfresco.ezuno.application.ui.validation.publisher;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class PopupPublisher implements ValidationPublisher {
    
	@Override
	public void publish(JComponent control, ValidationResult result) {
		final String message = result.getMessage();
		if (message != null) {
			JToolTip toolTip = new JToolTip();
			toolTip.setTipText(message);
			PopupFactory popupFactory = PopupFactory.getSharedInstance();
			// getLocationOnScreen throws if the control is not showing, so the control must be on
			// screen when this runs.
			final Popup tooltipPopup = popupFactory.getPopup(control, toolTip,
					control.getLocationOnScreen().x + 10, control.getLocationOnScreen().y + 25);
			tooltipPopup.show();
			Timer t = new Timer(3000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					tooltipPopup.hide();
				}
			});
			t.setRepeats(false);
			t.start();
		}
	}

}
