package at.faw.alfresco.ezuno.application.actions;

/**
 * Answers per action and element pair. AbstractActionRegistryContext derives isDisabled as the
 * negation of isEnabled.
 */
public interface ActionContext<T, E> {

	/**
	 * Checks if an action is visible or if it should be hidden.
	 * 
	 * @return true if the action should be visible
	 */
	boolean isVisible(T action, E element);

	/**
	 * @return true if the action is disabled
	 */
	boolean isDisabled(T action, E element);

	/**
	 * @return true if the action is enabled
	 */
	boolean isEnabled(T action, E element);

}
