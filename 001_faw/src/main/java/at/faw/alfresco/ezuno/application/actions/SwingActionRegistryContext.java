/*
 * Registry context keyed by plain action-name strings, with queries that accept Swing Action
 * objects. Each query first maps the action to a name with swingActionToAction. It answers false
 * when there is no name, and otherwise delegates to the inherited visibility, enabled or disabled
 * check.
 */
package at.faw.alfresco.ezuno.application.actions;

import at.faw.application.ApplicationAction;

import javax.swing.Action;

public class SwingActionRegistryContext<E> extends AbstractActionRegistryContext<String, E> {
	
	@Override
	protected String actionToKey(String action) {
		return action;
	}

	@Override
	protected String actionDescriptionToKey(String actionDescription) {
		return actionDescription;
	}

	/**
	 * Default extension is the element's toString text.
	 */
	@Override
	protected String elementToExtension(E element) {
		return element.toString();
	}
	
	public boolean isActionVisible(Action action) {
		return isActionVisible(action, null);
	}
	
	public boolean isActionVisible(Action action, E element) {
		String actionName = swingActionToAction(action);
		return actionName != null && isVisible(actionName, element);
	}
	
	public boolean isActionEnabled(Action action, E element) {
		String actionName = swingActionToAction(action);
		return actionName != null && isEnabled(actionName, element);
	}
	
	public boolean isActionDisabled(Action action, E element) {
		String actionName = swingActionToAction(action);
		return actionName != null && isDisabled(actionName, element);
	}
	
	/**
	 * An ApplicationAction supplies its own name. Other actions use their NAME value, which
	 * configureAction may have set to display text rather than the base name.
	 */
	public String swingActionToAction(Action action) {
		if (action instanceof ApplicationAction) {
			return ((ApplicationAction) action).getName();
		} else {
			Object name = action.getValue(Action.NAME);
			return name == null ? null : name.toString();
		}
	}
}
