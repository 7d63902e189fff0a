/*
 * Lets an implementer name the component used as its focusable control.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import java.awt.Component;

public interface Focusable {

	Component getFocusableControl();

}
