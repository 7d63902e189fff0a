/*
 * Lets a component receive the current Selection through one setter.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.selection;

public interface SelectionAware {
	public void setSelection(Selection selection);
	
}
