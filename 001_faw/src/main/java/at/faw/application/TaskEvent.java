/*
 * Event whose source is a task and which carries a typed value fixed when it is built.
 */
package at.faw.application;

import java.util.EventObject;

public class TaskEvent<T> extends EventObject {
    private static final long serialVersionUID = 1L;
    private final T value;

    public final T getValue() {
        return value;
    }

    public TaskEvent(Task<?, ?> source, T value) {
        super(source);
        this.value = value;
    }
}
