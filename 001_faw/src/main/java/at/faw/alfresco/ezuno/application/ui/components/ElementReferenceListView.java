package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.list.ElementReferenceListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.ListCellRenderer;

/** A {@link ElementReference} list with some default settings for {@link ElementReference}s. */
public class ElementReferenceListView extends AbstractListView<ElementReference>
{
    /**
     * Public constructor for a {@link ElementReferenceListView}.
     * @param settings the view settings
     */
    public ElementReferenceListView(ViewSettings<ElementReference> settings)
    {
        super(settings);
    }

    @Override
    protected ListCellRenderer<?> getCellRenderer()
    {
        // A new renderer is built on each call from the current label provider in the settings.
        return new ElementReferenceListCellRenderer(getSettings().getLabelProvider());
    }

    /**
     * Factory method for a {@link ElementReferenceListView}
     * for the usage in a {@link javax.swing.JOptionPane} for example.
     * @param message the message to display
     * @param labelProvider a {@link ConfigurableLabelProvider} to control the display of the {@link ElementReference}s
     * @param references the {@link ElementReference}s to display
     * @return a {@link ElementReferenceListView}
     */
    public static ElementReferenceListView forDialog(String message,
                                                     ConfigurableLabelProvider<ElementReference> labelProvider,
                                                     ElementReference ... references)
    {
        // Scrollable settings keep long reference lists within the dialog.
        ViewSettings<ElementReference> settings = new ViewSettings<ElementReference>(labelProvider);
        settings.setScrollable(true);
        settings.setMessage(message);
        // An explicit null array becomes an empty list. Otherwise the list is a fixed-size view
        // backed by the passed array.
        settings.setElements(references == null ? Collections.<ElementReference>emptyList() : Arrays.asList(references));
        return new ElementReferenceListView(settings);
    }
}
