package at.faw.alfresco.ezuno.model.paging;

/**
 * An adapter interface to return the corresponding type of an existing Object.
 */
public interface ValueAdapter<S, T> {
	/**
	 * Called once per element as it is returned from next.
	 */
	T adapt(S source);
}
