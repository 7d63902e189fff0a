package at.faw.alfresco.ezuno.application.ui.painter;

/**
 * Strategies used to highlight associated markings for element references in a table.
 *
 * @see MarkingHighlighter
 */
public enum MarkingHighlightStrategy {
    /**
     * NONE turns highlighting off, ROW paints every cell of the row, and NAME paints only the
     * element column.
     */
    NONE,
    ROW,
    NAME
}
