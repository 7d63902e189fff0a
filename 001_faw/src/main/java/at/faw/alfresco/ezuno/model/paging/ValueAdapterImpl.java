package at.faw.alfresco.ezuno.model.paging;

/**
 * Returns the object as is.
 */
public class ValueAdapterImpl<T> implements ValueAdapter<T, T> {
	/**
	 * The identity adapter, used when source and target types are the same.
	 */
	@Override
	public T adapt(T source) {
		return source;
	}
}
