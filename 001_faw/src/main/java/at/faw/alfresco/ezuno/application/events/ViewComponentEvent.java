package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.application.ui.window.WindowUtils;

/**
 * Application event to signal action information and data regarding the current view component.
 *
 */
public class ViewComponentEvent extends ActionApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	public ViewComponentEvent(ViewComponent source) {
		super(source);
	}
	
	/**
	 * Narrowed return type; the cast holds because the only constructor accepts a ViewComponent.
	 */
	@Override
	public ViewComponent getSource() {
		return (ViewComponent) super.getSource();
	}
	
	/**
	 * Lets listeners ignore events raised by components in another window.
	 */
	public boolean isEqualWindow(ViewComponent component) {
		return WindowUtils.equalWindow(getSource(), component);
	}
	
}
