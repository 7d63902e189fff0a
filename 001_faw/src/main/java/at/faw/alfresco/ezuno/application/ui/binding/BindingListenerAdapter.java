/*
 * No-op BindingListener whose focus callbacks do nothing, so subclasses override only the
 * callbacks they need.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import java.awt.event.FocusEvent;

public class BindingListenerAdapter implements BindingListener {
	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {}

}
