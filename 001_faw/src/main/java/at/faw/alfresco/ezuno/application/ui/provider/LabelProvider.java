/*
 * Minimal contract mapping a value to a display label and icon.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import javax.swing.Icon;

public interface LabelProvider<T> {

	String getLabel(T value);

	Icon getIcon(T value);

}
