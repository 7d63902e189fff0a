package at.faw.alfresco.ezuno.application.ui.provider;

/**
 * Base class for a {@link ContentProvider#getContent(Object) content provider}
 * delegating the retrieval to {@link #doGetContent(Object)}.
 */
public abstract class AbstractContentProvider<T, F> implements ContentProvider<T, F> {

    @Override
    public final T getContent(F options) {
        return doGetContent(options);
    }

    protected abstract T doGetContent(F options);

}
