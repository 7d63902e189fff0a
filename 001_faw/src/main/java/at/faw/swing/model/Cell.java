/*
 * Holds a grid position as a row and column pair plus an editable flag, which is the only field
 * that can change after construction.
 */
package at.faw.swing.model;

public class Cell {
    private int row;
    private int column;
    private boolean editable;

    /**
     * Cells built without a flag start read-only.
     */
    public Cell(int row, int column) {
        this(row, column, false);
    }

    public Cell(int row, int column, boolean editable) {
        this.row = row;
        this.column = column;
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public int getRow() {
        return this.row;
    }

    public int getColumn() {
        return this.column;
    }
}
