/*
 * Wraps an empty CMIS item iterable with a pass-through adapter, giving a page iterator that has
 * no items.
 */
package at.faw.alfresco.ezuno.model.paging;

import org.apache.chemistry.opencmis.client.runtime.util.EmptyItemIterable;

/**
 * Returns an empty Page Iterator
 */
public class EmptyPageIterator<T> extends ItemPageIterator<T, T> {
    public EmptyPageIterator() {
        super(new EmptyItemIterable<T>(), new ValueAdapterImpl<T>());
    }
}
