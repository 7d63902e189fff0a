/*
 * Marks a control's validation state by tinting its background with one fixed color per severity,
 * and shows the result message as the control's tooltip. The control's own background and opacity
 * are kept in its client properties, so one shared instance can serve any number of controls, and
 * an OK result restores each control's original look.
 */
package at.faw.alfresco.ezuno.application.ui.validation.publisher;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationSeverity;

import java.awt.Color;

import javax.swing.JComponent;

public class BackgroundColorPublisher implements ValidationPublisher {
	
	public static final Color ERROR_COLOR = new Color(255, 102, 102);
	public static final Color WARN_COLOR = new Color(255, 255, 153);
	public static final Color INFO_COLOR = new Color(51, 204, 255);

	/**
	 * The keys are prefixed with the class name so they do not collide with other client
	 * properties on the same control.
	 */
	private static final Object BACKGROUND_KEY = BackgroundColorPublisher.class.getName() + ".background";
	private static final Object OPAQUE_KEY = BackgroundColorPublisher.class.getName() + ".opaque";
	
	public static BackgroundColorPublisher INSTANCE = new BackgroundColorPublisher();
	
	/**
	 * The first call for each control records its own background and opacity. Any result that is not
	 * ERROR, WARN or INFO restores them.
	 */
	@Override
	public void publish(JComponent control, ValidationResult result) {
		Color backgroundColor = (Color) control.getClientProperty(BACKGROUND_KEY);
		// getBackground can return null; nothing is stored then, and the check repeats on the next
		// call.
		if (backgroundColor == null) {
			backgroundColor = control.getBackground();
			control.putClientProperty(BACKGROUND_KEY, backgroundColor);
		}
		Boolean opaque = (Boolean) control.getClientProperty(OPAQUE_KEY);
		if (opaque == null) {
			opaque = control.isOpaque();
			control.putClientProperty(OPAQUE_KEY, opaque);
		}
		if (result.getSeverity() == ValidationSeverity.ERROR) {
			// Opacity is forced on because a non-opaque component does not paint its background,
			// so the tint would not show.
			control.setOpaque(true);
			control.setBackground(ERROR_COLOR);
		} else if (result.getSeverity() == ValidationSeverity.WARN) {
			control.setOpaque(true);
			control.setBackground(WARN_COLOR);
		} else if (result.getSeverity() == ValidationSeverity.INFO) {
			control.setOpaque(true);
			control.setBackground(INFO_COLOR);
		} else {
			if (backgroundColor != null) {
				control.setBackground(backgroundColor);
			}
			if (opaque != null) {
				control.setOpaque(opaque);
			}
		}
		// The tooltip is set for every severity; the null message of an OK result turns it off.
		control.setToolTipText(result.getMessage());
	}
}
