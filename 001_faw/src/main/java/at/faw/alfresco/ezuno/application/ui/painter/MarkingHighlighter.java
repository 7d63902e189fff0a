/*
 * Colors table cells with the background color of the marking attached to a row's element
 * reference, following the configured strategy. SwingX calls canHighlight for each rendered cell
 * before applying the color. canHighlight both decides whether to highlight and stores the marking
 * color in a field, and getBackground then returns that field, so the two calls must run in that
 * order for the same cell.
 */
package at.faw.alfresco.ezuno.application.ui.painter;

import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Marking;

import java.awt.Color;
import java.awt.Component;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * Highlighter implementation for associated markings in a table. Depending on the
 * {@link MarkingHighlightStrategy strategy} nothing, the whole row or only the element column is
 * painted with the background color of the element's marking.
 *
 * @see MarkingHighlightStrategy
 */
public class MarkingHighlighter extends ColorHighlighter {

    /**
     * Model column index of the element value; it is read for every cell in the row, not only for
     * the cell being painted.
     */
    private int elementColumnIndex;
    private MarkingHighlightStrategy strategy;
    private Color background;

    public MarkingHighlighter(MarkingHighlightStrategy strategy,
                               int elementColumnIndex) {
        super(HighlightPredicate.ALWAYS);
        this.strategy = strategy;
        this.elementColumnIndex = elementColumnIndex;
    }


    @Override
    protected boolean canHighlight(Component component, ComponentAdapter adapter) {

        if (MarkingHighlightStrategy.NONE == strategy) {
            return false;
        }

        // With NAME, only the cell whose view column converts to the element's model column is
        // colored. For example, with the element in model column 2, cells in other columns return
        // false.
        if (MarkingHighlightStrategy.NAME == strategy && elementColumnIndex != adapter.convertColumnIndexToModel(adapter.column)) {
            return false;
        }

        // A cell may hold the reference directly or wrapped in a tree node; getReference accepts
        // both and yields null for anything else.
        ElementReference reference = getReference(adapter.getValue(elementColumnIndex));
        if (reference != null) {
            Marking marking = reference.getMarking();
            if (marking != null) {
                background = marking.getBackgroundColor();
                return true;
            }
        }
        return false;
    }

    @Override
    public Color getBackground() {
        return background;
    }

    protected ElementReference getReference(Object value) {

        if (value instanceof Node) {
            value = ((Node) value).getData();
        }
        if (value instanceof ElementReference) {
            return (ElementReference) value;
        }
        return null;
    }

}
