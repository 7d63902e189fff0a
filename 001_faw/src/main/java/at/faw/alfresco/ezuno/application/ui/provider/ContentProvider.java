package at.faw.alfresco.ezuno.application.ui.provider;

/**
 * A provider to retrieve content for a specified filter.<br>
 * Common collection implementations can back this interface, but also more complex logic's are possible.
 *
 * @param <T> type of the provided content
 * @param <F> type of the filter, maybe <code>void.class</code> in case that content can be returned without filtering.
 *
 */
public interface ContentProvider<T, F> {

    /**
     * Implementations decide how the filter is applied. When F is Void, the only value callers can
     * pass is null.
     */
    T getContent(F filter);
}
