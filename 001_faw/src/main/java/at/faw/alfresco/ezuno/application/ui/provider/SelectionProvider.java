/*
 * Exposes a selection as an array, with one element marked primary.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

public interface SelectionProvider<T> {

	T[] getSelection();

	T getPrimarySelection();
}
