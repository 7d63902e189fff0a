/*
 * Per-object predicate answering whether something is enabled for a given value.
 */
package at.faw.swing.model;

public interface Feature<T> {
    boolean isEnabled(T o);
}
