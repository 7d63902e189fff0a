/*
 * Lets an implementer show a message with text and background colours.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import java.awt.Color;

public interface Promptable {

	void prompt(String message, Color color, Color bg);
}
