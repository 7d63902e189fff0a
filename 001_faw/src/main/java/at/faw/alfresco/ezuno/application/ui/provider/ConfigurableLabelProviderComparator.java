package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;

import java.util.Comparator;

/**
 * A comparator implementation using natural sorting and a provided configurable label provider.
 * Can be used with every collection like {@link java.util.List List}s.
 *
 * @see NaturalStringComparator
 * @see ConfigurableLabelProvider
 *
 * @param <T> type of data to compare
 */
public class ConfigurableLabelProviderComparator<T> implements Comparator<T> {

    private ConfigurableLabelProvider<T> labelProvider;
    /**
     * The same label type is used for both operands; it is LABEL unless another type is given.
     */
    private ConfigurableLabelProvider.LabelType labelType;

    public ConfigurableLabelProviderComparator(ConfigurableLabelProvider<T> labelProvider) {
        this(labelProvider, ConfigurableLabelProvider.LabelType.LABEL);
    }

    public ConfigurableLabelProviderComparator(ConfigurableLabelProvider<T> labelProvider, ConfigurableLabelProvider.LabelType labelType) {
        this.labelProvider = labelProvider;
        this.labelType = labelType;
    }

    @Override
    public int compare(T node1, T node2) {
        // Values are compared by the text of their labels in natural order, so "item2" sorts
        // before "item10".
        return NaturalStringComparator.compareNatural(labelProvider.getLabel(node1, labelType), labelProvider.getLabel(node2, labelType));
    }
}
