/*
 * Implements RunnableWithResult by returning the value passed to its constructor from doRun;
 * emptyList wraps an immutable empty list this way.
 */
package at.faw.alfresco.ezuno.common.support;

import java.util.Collections;
import java.util.List;

public class DefaultRunnableWithResult<R> extends RunnableWithResult<R> {

	private R result;

	public static <R> RunnableWithResult<List<R>> emptyList() {
		List<R> result = Collections.<R>emptyList();
		return new DefaultRunnableWithResult<List<R>>(result);
	}

	public DefaultRunnableWithResult(R result) {
		this.result = result;
	}

	@Override
	protected R doRun() {
		return result;
	}
}
