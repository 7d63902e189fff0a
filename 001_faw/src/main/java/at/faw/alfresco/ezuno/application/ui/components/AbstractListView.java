package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.swing.XList;
import at.faw.swing.model.Row;
import at.faw.swing.model.Value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Abstract base class for list views.
 * @param <T> The type of elements to manage.
 */
public abstract class AbstractListView<T> extends BaseViewComponent {

    /**
     * User view settings.
     */
    private ViewSettings<T> settings;

    /**
     * Actual list element.
     */
    private XList list;

    /**
     * Standard constructor with required arguments.
     * @param settings All view settings.
     */
    public AbstractListView(ViewSettings<T> settings) {
        this.settings = settings;
    }

    /**
     * Get all settings.
     * @return ViewSettings.
     */
    protected ViewSettings<T> getSettings() {
        return settings;
    }

    /**
     * Get the actual cell renderer.
     * @return CellRenderer or null.
     */
    protected abstract ListCellRenderer<?> getCellRenderer();

    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JPanel container = factory.createDialogPanel(new BorderLayout(5, 5));

        // add a message if requested
        String message = settings.getMessage();
        if (message != null) {
            JLabel messageLabel = factory.createLabel(message, SwingConstants.LEADING);
            container.add(messageLabel, BorderLayout.NORTH);
        }

        // fill list model
        Collection<T> elements = settings.getElements();
        DefaultListModel<T> model = new DefaultListModel<T>();
        for (T element : settings.getElements()) {
            model.addElement(element);
        }

        // create list
        list = factory.createList(model);
        // The renderer is set before the list is placed so that its first layout already uses it.
        list.setCellRenderer(getCellRenderer());

        // add list to container
        if (settings.isScrollable()) {
            JScrollPane scrollPane = factory.createScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // The scroll pane carries the 1-pixel control border because the list sits inside it.
            factory.setControlBorder(scrollPane, 1);

            // add scroll layer and size it
            JPanel scrollPaneContainer = factory.createDialogPanel(new BorderLayout());
            scrollPaneContainer.add(scrollPane, BorderLayout.CENTER);

            int count = elements.size();
            // Width 300. Height 70 for exactly one element, otherwise 140, including when the list
            // is empty.
            scrollPaneContainer.setPreferredSize(new Dimension(300, count == 1 ? 70 : 140));

            container.add(scrollPaneContainer, BorderLayout.CENTER);
        } else {
            container.add(list, BorderLayout.CENTER);
        }

        // check for callback
        OpenCallback<T> callback = settings.getCallback();
        if (callback != null) {
            // Opens only on the gesture MouseSupport accepts as an open trigger, and only when an
            // element is selected.
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (MouseSupport.isOpenTrigger(e)) {
                        // The unchecked cast holds because the model is filled only with elements
                        // of T.
                        T element = (T) list.getSelectedValue();
                        if (element != null) {
                            callback.open(element);
                        }
                    }
                }
            });

            list.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // implement Enter == click
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        T element = (T) list.getSelectedValue();
                        if (element != null) {
                            callback.open(element);
                        }
                    }
                }
            });
        }

        // add tooltip provider to list
        list.setToolTipValue(new Value<Row, String>() {
            @Override
            public String getValue(Row row) {
                T element = (T) list.getElementAt(row.getIndex());
                if (element != null) {
                    return settings.getLabelProvider().getLabel(element, ConfigurableLabelProvider.LabelType.TOOLTIP);
                }
                return null;
            }
        });

        return container;
    }

    /**
     * Get actual list containing all elements.
     * @return XList.
     */
    public XList getList() {
        return list;
    }

    /**
     * A user defined callback to handle an open event on a selected element.
     * @param <T> The actual element type.
     */
    public static interface OpenCallback<T> {

        /**
         * Open the provided element.
         * @param element The actual selected element.
         */
        void open(T element);

    }

    /**
     * All view settings to configure elements in this view.
     * @param <T> The type of element that is managed.
     */
    public static class ViewSettings<T> {

        /**
         * Is the list scrollable?
         */
        private boolean scrollable;

        /**
         * An optional message.
         */
        private String message;

        /**
         * Elements to show.
         */
        private Collection<T> elements;

        /**
         * An optional callback to invoke on an open trigger or enter as open event.
         */
        private OpenCallback<T> callback;

        /**
         * Configurable labels.
         */
        private ConfigurableLabelProvider<T> labelProvider;

        /**
         * Create a new settings with label provider and no elements.
         * @param labelProvider The label provider.
         */
        public ViewSettings(ConfigurableLabelProvider<T> labelProvider) {
            // Starts with no elements and no message, not scrollable, and without a callback.
            this(labelProvider, Collections.<T>emptyList());
        }

        /**
         * Create a new settings with label provider.
         * @param labelProvider The label provider.
         * @param elements The content elements.
         */
        public ViewSettings(ConfigurableLabelProvider<T> labelProvider, Collection<T> elements) {
            setLabelProvider(labelProvider);
            setElements(elements);
        }

        /**
         * Is the list scrollable?
         * @return boolean.
         */
        public boolean isScrollable() {
            return scrollable;
        }

        /**
         * Set whether the list should be scrollable.
         * @param scrollable boolean.
         */
        public void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        /**
         * Get the message to show before the content.
         * @return String or null.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Set a message to show before all elements.
         * @param message The message.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Get elements to show.
         * @return Collection.
         */
        public Collection<T> getElements() {
            return elements;
        }

        /**
         * Set elements to show.
         * @param elements The elements. If null, an empty list is assumed.
         */
        public void setElements(Collection<T> elements) {
            this.elements = (elements == null) ? Collections.<T>emptyList() : elements;
        }

        /**
         * Get optional open callback.
         * @return OpenCallback or null.
         */
        public OpenCallback<T> getCallback() {
            return callback;
        }

        /**
         * Set optional open callback.
         * @param callback The new callback.
         */
        public void setCallback(OpenCallback<T> callback) {
            this.callback = callback;
        }

        /**
         * Get label provider.
         * @return ConfigurableLabelProvider.
         */
        public ConfigurableLabelProvider<T> getLabelProvider() {
            return labelProvider;
        }

        /**
         * Set the label provider for all labels.
         * @param labelProvider The label provider.
         */
        public void setLabelProvider(ConfigurableLabelProvider<T> labelProvider) {
            this.labelProvider = labelProvider;
        }

    }

}
