/*
 * Base for sorters that get one comparator from their subclass, built once when the sorter is
 * constructed; both sort and compare delegate to it.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractElementReferenceSorter implements ElementReferenceSorter {

    private Comparator<ElementReference> comparator;

    public AbstractElementReferenceSorter() {
        super();
        // createComparator runs inside this constructor, before subclass field initialisers have
        // run, so an override must not read the subclass's own instance fields.
        this.comparator = createComparator();
    }

    @Override
    public void sort(List<? extends ElementReference> references) {
        // A null list is silently left alone.
        if (references != null) {
            Collections.sort(references, comparator);
        }
    }

    @Override
    public int compare(ElementReference o1, ElementReference o2) {
        return this.comparator.compare(o1, o2);
    }

    protected abstract Comparator<ElementReference> createComparator();
}
