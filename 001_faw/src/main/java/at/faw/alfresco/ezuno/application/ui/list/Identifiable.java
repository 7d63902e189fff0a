/*
 * Supplies the key used to deduplicate elements in IdentifiableListModel.
 */
package at.faw.alfresco.ezuno.application.ui.list;

public interface Identifiable<T> {
	public T getId();
}
