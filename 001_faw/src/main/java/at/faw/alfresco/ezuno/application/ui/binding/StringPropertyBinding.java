/*
 * Binds a text property to one of four Swing controls and offers choices for selection when any
 * exist. createControl picks the control from whether choices exist and how many rows the form
 * field asks for. Because lists and text areas are returned wrapped in a scroll pane, hold keeps
 * the inner control. Every later step (binding listeners, reading, writing, validation, focus and
 * prompts) switches on the type of that held component. Editor changes reach updateModel through a
 * debounced listener, while list selection changes reach it through an immediate one.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.choice.ChoiceAware;
import at.faw.alfresco.ezuno.application.ui.choice.ChoiceProvider;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.swing.DynamicComboBoxModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.commons.collections.CollectionUtils;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.prompt.PromptSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringPropertyBinding extends AbstractPropertyBinding<JComponent> implements ChoiceAware<Value> {

    protected static final Logger logger = LoggerFactory.getLogger(StringPropertyBinding.class);

    /**
     * Optional source of choices. It is read only when the control is created, so it must be set
     * before createControl to have any effect.
     */
    private ChoiceProvider<Value> choiceProvider;
    /**
     * The inner control recorded by hold. Until createControl runs it is null, and the value
     * methods then change nothing or return null.
     */
    private JComponent component;

    public StringPropertyBinding(FormFieldModel model, PropertyType propertyType) {
        super(model, propertyType);
    }

    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();

        // With choices, more than one row gives a list in a scroll pane, and otherwise a combo box
        // that accepts free text only when isEditable. Without choices, the same row test picks a
        // text area or a text field. For example, 3 rows with choices yield the list, while a
        // missing row count counts as 1 and yields the combo box.
        if (mayHaveChoices()) {
            DynamicComboBoxModel<Value> model = new DynamicComboBoxModel<Value>(getChoices());

            int rows = getRows();
            if (rows > 1) {
                JList<?> list = factory.createList(model);
                // A list has no editable mode, so read-only only disables it.
                list.setEnabled(!isReadOnly());
                JScrollPane scrollPane = factory.createScrollPane(hold(list), false);
                return scrollPane;
            } else {
                JComboBox<Value> comboBox = factory.createComboBox();
                comboBox.setModel(model);
                comboBox.setEditable(isEditable());
                comboBox.setEnabled(!isReadOnly());
                return hold(comboBox);
            }
        } else {
            int rows = getRows();
            if (rows > 1) {
                JTextComponent textComponent = factory.createTextArea();
                textComponent.setEditable(isEditable());
                textComponent.setEnabled(!isReadOnly());
                JScrollPane scrollPane = factory.createScrollPane(hold(textComponent), false);
                return scrollPane;
            } else {
                JTextComponent textComponent = factory.createTextField();
                textComponent.setEditable(isEditable());
                textComponent.setEnabled(!isReadOnly());
                return hold(textComponent);
            }
        }
    }

    /**
     * Records the inner control and returns it unchanged, so the call can sit inside the return
     * and scroll-pane expressions.
     */
    protected JComponent hold(JComponent component) {
        this.component = component;
        return component;
    }

    /**
     * Zero or negative counts also give single-line controls, since only values above 1 select the
     * multi-line variants.
     */
    protected int getRows() {
        Integer rows = getModel().getFormField().getRows();
        return rows == null ? 1 : rows;
    }

    /**
     * Binds the held component rather than the passed control, which for lists and text areas is
     * the scroll pane.
     */
    @Override
    protected void bindControl(JComponent control) {
        if (component instanceof JComboBox) {
            bindControl((JComboBox<?>) component);
        } else if (component instanceof JTextComponent) {
            bindControl((JTextComponent) component);
        } else if (component instanceof JList) {
            bindControl((JList<?>) component);
        }
    }

    protected void bindControl(JList<?> control) {
        ListChangeListener listener = new ListChangeListener();
        control.addListSelectionListener(listener);
        control.addKeyListener(listener);
    }

    /**
     * Focus and key listeners go on the editor component, where typing and focus happen, while the
     * action listener on the combo box catches selections.
     */
    protected void bindControl(JComboBox<?> control) {
        AutoCompleteDecorator.decorate(control);
        EditorChangeListener listener = new EditorChangeListener();
        control.addActionListener(listener);
        control.getEditor().getEditorComponent().addFocusListener(listener);
        control.getEditor().getEditorComponent().addKeyListener(listener);
    }

    /**
     * Text components get only focus and key listeners, with no action listener.
     */
    protected void bindControl(JTextComponent control) {
        EditorChangeListener listener = new EditorChangeListener();
        control.addFocusListener(listener);
        control.addKeyListener(listener);
    }

    /**
     * For a combo box, validation feedback goes to its editor component rather than to the whole
     * box.
     */
    @Override
    public JComponent getValidationControl() {
        if (component instanceof JComboBox) {
            return (JComponent) ((JComboBox<?>) component).getEditor().getEditorComponent();
        }
        return component;
    }

    @Override
    public Component getFocusableControl() {
        if (component instanceof JComboBox) {
            return ((JComboBox<?>) component).getEditor().getEditorComponent();
        }
        return component;
    }

    /**
     * True when the provider reports choices or the property type defines a non-empty choice list.
     */
    protected boolean mayHaveChoices() {
        if (choiceProvider != null && choiceProvider.hasChoices()) {
            return true;
        }
        List<?> choices = getPropertyType().getChoices();
        if (choices != null && !choices.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * A non-empty provider list is returned as is. Otherwise every value of every property-type
     * choice becomes a Value labelled with that choice's display name. The LinkedHashSet drops
     * entries equal to an earlier one and keeps first-seen order. The result is an empty list when
     * neither source has entries.
     */
    protected List<Value> getChoices() {
        if (choiceProvider != null) {
            List<Value> choices = choiceProvider.getChoices();
            if (choices != null && !choices.isEmpty()) {
                return choices;
            }
        }

        Set<Value> values = new LinkedHashSet<Value>();
        List<Choice<?>> choices = getPropertyType().getChoices();
        if (CollectionUtils.isNotEmpty(choices)) {
            for (Choice<?> choice : choices) {
                for (Object choiceValue : choice.getValue()) {
                    values.add(new Value(choiceValue, choice.getDisplayName()));
                }
            }
        }
        return new ArrayList<Value>(values);
    }

    @Override
    public void setChoiceProvider(ChoiceProvider<Value> choiceProvider) {
        this.choiceProvider = choiceProvider;
    }

    /**
     * A combo box yields its editor item, whether typed text or a selected entry, unwrapped
     * through Value.create and getValue. A text component yields its text. A list yields the
     * unwrapped values of all selected entries in index order.
     */
    @Override
    protected Object getControlValue() {
        if (component instanceof JComboBox) {
            return Value.create(((JComboBox<?>) component).getEditor().getItem()).getValue();
        } else if (component instanceof JTextComponent) {
            return ((JTextComponent) component).getText();
        } else if (component instanceof JList) {
            return ((JList<?>) component).getSelectedValuesList().stream().map(v -> Value.create((Object) v).getValue()).collect(Collectors.toList());
        }
        return null;
    }

    @Override
    public void setControlValue(Object value) {
        // A matching model entry is selected so the combo shows that exact entry; without a match,
        // the newly created Value becomes the selected item.
        if (component instanceof JComboBox) {
            @SuppressWarnings("unchecked")
            JComboBox<Value> comboBox = (JComboBox<Value>) component;
            comboBox.setSelectedItem(findValue(comboBox.getModel(), Value.create(value)));
        } else if (component instanceof JTextComponent) {
            ((JTextComponent) component).setText(Objects.toString(value, null));
        } else if (component instanceof JList) {
            @SuppressWarnings("unchecked")
            JList<Value> list = (JList<Value>) component;
            // Null clears the list selection. A List selects every matching entry. Otherwise a
            // single matching entry is selected without scrolling.
            if (value == null) {
                ((JList<?>) component).clearSelection();
            } else if (value instanceof List) {
                // Items with no equal entry add no index, so a list with no matches ends with an
                // empty selection. Once the list is bound, these selection changes fire its
                // selection listener, which calls updateModel.
                ListModel<Value> model = list.getModel();
                List<Integer> indices = new ArrayList<Integer>();
                for (Object item : (List<?>) value) {
                    Value wanted = Value.create(item);
                    for (int i = 0; i < model.getSize(); i++) {
                        if (Objects.equals(model.getElementAt(i), wanted)) {
                            indices.add(i);
                        }
                    }
                }
                list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            } else {
                ((JList<?>) component).setSelectedValue(findValue(list.getModel(), Value.create(value)), false);
            }
        }
    }

    /**
     * Linear search by equals that returns the model's own instance, so the selection uses the
     * entry held by the model. If nothing matches, the given value is returned.
     */
    protected Value findValue(ListModel<Value> model, Value value) {
        for (int i = 0; i < model.getSize(); i++) {
            Value target = model.getElementAt(i);
            if (Objects.equals(target, value)) {
                return target;
            }
        }
        return value;
    }

    @Override
    public void prompt(String text, Color foreground, Color background) {
        prompt(component, text, foreground, background);
    }

    /**
     * Only text components get a prompt. A combo box forwards its editor component, which gets one
     * only if it is a text component, and lists get none.
     */
    public void prompt(Component component, String text, Color foreground, Color background) {
        if (component instanceof JTextComponent) {
            PromptSupport.init(text, foreground, background, (JTextComponent) component);
        } else if (component instanceof JComboBox) {
            prompt(((JComboBox<?>) component).getEditor().getEditorComponent(), text, foreground, background);
        }
    }

    /**
     * Debounces editor input. Each action or typed key restarts a single-shot 200 ms timer, so the
     * model updates once, 200 ms after the last input. Losing the focus updates the model at once,
     * so a value set from code reaches it when the focus moves on.
     */
    private class EditorChangeListener extends FocusAdapter implements ActionListener, KeyListener {

        /**
         * Single-shot timer, one per listener. As a javax.swing.Timer it fires on the event
         * dispatch thread, so the delayed updateModel runs there.
         */
        private Timer timer;

        public EditorChangeListener() {
            timer = new Timer(200, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateModel();
                }
            });
            timer.setRepeats(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            timer.stop();
            timer.start();
        }

        @Override
        public void focusLost(FocusEvent e) {
            updateModel();
        }

        @Override
        public void keyTyped(KeyEvent e) {
            timer.stop();
            timer.start();
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Do nothing
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Releasing F9 calls reset.
            if (e.getKeyCode() == KeyEvent.VK_F9) {
                reset();
            }
        }

    }

    /**
     * Reacts to list selection without debouncing: every selection event calls updateModel right
     * away, and releasing Escape or F9 calls reset.
     */
    private class ListChangeListener extends KeyAdapter implements ListSelectionListener {

        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_F9) {
                reset();
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            updateModel();
        }

    }

}
