package at.faw.alfresco.ezuno.application.ui.provider;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Base class to simplify {@link ConfigurableLabelProvider} implementations.
 * All abstract methods must be implemented by an implementor.
 *
 * @param <T> type of the value to produce descriptive information
 */
public abstract class AbstractConfigurableLabelProvider<T> extends AbstractLabelProvider<T> implements ConfigurableLabelProvider<T> {

    @Override
    public String getLabel(T value) {
        // The plain label maps to LabelType.LABEL; subclasses only implement the typed variant.
        return getLabel(value, LabelType.LABEL);
    }

    @Override
    public Icon getIcon(T value) {
        // DEFAULT_SIZE leaves the icon size to the implementor.
        return getIcon(value, IconType.ICON, DEFAULT_SIZE);
    }

    @Override
    public Color getColor(T value, ColorType type) {
        // No color by default, so callers must handle null.
        return null;
    }

}
