package at.faw.alfresco.ezuno.application.ui.provider;

import javax.swing.Icon;

/**
 * Base class for {@link LabelProvider} implementations.
 *
 * @see AbstractConfigurableLabelProvider
 */
public abstract class AbstractLabelProvider<T> implements LabelProvider<T> {

    @Override
    public Icon getIcon(T value) {
        return null;
    }
}
