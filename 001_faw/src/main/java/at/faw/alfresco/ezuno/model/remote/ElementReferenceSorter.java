/*
 * Comparator for element references that also sorts a list in place.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Comparator;
import java.util.List;

public interface ElementReferenceSorter extends Comparator<ElementReference> {
	void sort(List<? extends ElementReference> references);
}
