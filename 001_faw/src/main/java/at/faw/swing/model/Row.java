package at.faw.swing.model;

/**
 * Index of a list row, handed to a Value or a Feature.
 */
public class Row {
    private int index;

    public Row(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
