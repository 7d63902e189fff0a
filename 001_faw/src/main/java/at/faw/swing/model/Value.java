package at.faw.swing.model;

/**
 * Derives an output of type O from an input of type I.
 */
public interface Value<I, O> {
    O getValue(I i);
}
