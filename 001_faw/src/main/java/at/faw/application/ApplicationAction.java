package at.faw.application;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;

/**
 * The action of an {@link Action} method.
 * <p>
 * Its properties come from the resource keys {@code <name>.Action.text} (an '&amp;' before a
 * character marks the mnemonic, "'&amp;'" is a literal '&amp;'), {@code .mnemonic},
 * {@code .displayedMnemonicIndex}, {@code .accelerator}, {@code .icon} (small and large icon),
 * {@code .smallIcon}, {@code .largeIcon}, {@code .shortDescription}, {@code .longDescription}
 * and {@code .command}; without text and icon the name is the action's name.
 * <p>
 * The action is enabled when {@link #setEnabled(boolean)} left it enabled and the enabled property
 * of the actions object is true (the disabled property false); its selected state is the selected
 * property. Changes of these properties, fired by the actions object, update the action.
 * <p>
 * {@link #actionPerformed(ActionEvent)} calls the method; a {@link Task} it returns is executed by
 * the application's task service with an input blocker for the method's blocking scope.
 */
public class ApplicationAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final transient ApplicationActionMap actionMap;
    private final transient ResourceMap resourceMap;
    private final String actionName;
    private final transient Method actionMethod;
    private final String enabledProperty;
    private final String disabledProperty;
    private final String selectedProperty;
    private final transient Method isEnabledMethod;
    private final transient Method isDisabledMethod;
    private final transient Method isSelectedMethod;
    private final transient Method setSelectedMethod;
    private final Task.BlockingScope block;

    /**
     * @param actionMap the map of the actions object
     * @param resourceMap the resources of the action
     * @param actionName the action's name and resource key prefix
     * @param actionMethod the method to call
     * @param enabledProperty boolean property of the actions object, empty for none
     * @param disabledProperty boolean property of the actions object, empty for none
     * @param selectedProperty boolean property of the actions object, empty for none
     * @param block the input blocked while a task returned by the method runs
     */
    public ApplicationAction(ApplicationActionMap actionMap, ResourceMap resourceMap, String actionName,
            Method actionMethod, String enabledProperty, String disabledProperty, String selectedProperty,
            Task.BlockingScope block) {
        this.actionMap = actionMap;
        this.resourceMap = resourceMap;
        this.actionName = actionName;
        this.actionMethod = actionMethod;
        this.enabledProperty = StringUtils.trimToNull(enabledProperty);
        this.disabledProperty = StringUtils.trimToNull(disabledProperty);
        this.selectedProperty = StringUtils.trimToNull(selectedProperty);
        this.block = block == null ? Task.BlockingScope.NONE : block;
        Class<?> actionsClass = actionMap.getActionsObject().getClass();
        this.isEnabledMethod = getter(actionsClass, this.enabledProperty);
        this.isDisabledMethod = getter(actionsClass, this.disabledProperty);
        this.isSelectedMethod = getter(actionsClass, this.selectedProperty);
        this.setSelectedMethod = setter(actionsClass, this.selectedProperty);
        actionMethod.setAccessible(true);
        if (resourceMap != null) {
            initActionProperties(resourceMap, actionName);
        }
        if (isSelectedMethod != null) {
            super.putValue(SELECTED_KEY, isSelected());
        }
    }

    private static Method getter(Class<?> cls, String property) {
        if (property == null) {
            return null;
        }
        String suffix = StringUtils.capitalize(property);
        for (String name : new String[] {"is" + suffix, "get" + suffix}) {
            Method method = findMethod(cls, name);
            if (method == null) {
                // A getter may also take the action itself, e.g. to rename it while it is checked.
                method = findMethod(cls, name, javax.swing.Action.class);
            }
            if (method != null) {
                return method;
            }
        }
        throw new IllegalArgumentException("no getter for property \"" + property + "\" in " + cls.getName());
    }

    private static Method setter(Class<?> cls, String property) {
        return property == null ? null : findMethod(cls, "set" + StringUtils.capitalize(property), boolean.class);
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        return null;
    }

    private void initActionProperties(ResourceMap resourceMap, String baseName) {
        boolean iconOrNameSpecified = false;
        String text = resourceMap.getString(baseName + ".Action.text");
        if (text != null) {
            setTextWithMnemonic(text);
            iconOrNameSpecified = true;
        }
        Integer mnemonic = resourceMap.getKeyCode(baseName + ".Action.mnemonic");
        if (mnemonic != null) {
            putValue(MNEMONIC_KEY, mnemonic);
        }
        Integer index = resourceMap.getInteger(baseName + ".Action.displayedMnemonicIndex");
        if (index != null) {
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, index);
        }
        KeyStroke accelerator = resourceMap.getKeyStroke(baseName + ".Action.accelerator");
        if (accelerator != null) {
            putValue(ACCELERATOR_KEY, accelerator);
        }
        Icon icon = resourceMap.getIcon(baseName + ".Action.icon");
        if (icon != null) {
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
            iconOrNameSpecified = true;
        }
        Icon smallIcon = resourceMap.getIcon(baseName + ".Action.smallIcon");
        if (smallIcon != null) {
            putValue(SMALL_ICON, smallIcon);
            iconOrNameSpecified = true;
        }
        Icon largeIcon = resourceMap.getIcon(baseName + ".Action.largeIcon");
        if (largeIcon != null) {
            putValue(LARGE_ICON_KEY, largeIcon);
            iconOrNameSpecified = true;
        }
        putValue(SHORT_DESCRIPTION, resourceMap.getString(baseName + ".Action.shortDescription"));
        putValue(LONG_DESCRIPTION, resourceMap.getString(baseName + ".Action.longDescription"));
        String command = resourceMap.getString(baseName + ".Action.command");
        if (command != null) {
            putValue(ACTION_COMMAND_KEY, command);
        }
        if (!iconOrNameSpecified) {
            putValue(NAME, actionName);
        }
    }

    /**
     * Sets the name from a text with a mnemonic marker, e.g. "Save &amp;as" gives the name
     * "Save as", mnemonic A and displayed mnemonic index 5.
     */
    private void setTextWithMnemonic(String markedText) {
        StringBuilder text = new StringBuilder();
        int mnemonicIndex = -1;
        for (int i = 0; i < markedText.length(); i++) {
            char c = markedText.charAt(i);
            if (markedText.startsWith("'&'", i)) {
                text.append('&');
                i += 2;
            } else if (c == '&' && mnemonicIndex < 0 && i + 1 < markedText.length()
                    && !Character.isWhitespace(markedText.charAt(i + 1))) {
                mnemonicIndex = text.length();
            } else {
                text.append(c);
            }
        }
        putValue(NAME, text.toString());
        if (mnemonicIndex >= 0) {
            putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(text.charAt(mnemonicIndex)));
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, mnemonicIndex);
        }
    }

    /**
     * @return the action's name, its key in the action map
     */
    public String getName() {
        return actionName;
    }

    public ResourceMap getResourceMap() {
        return resourceMap;
    }

    public Task.BlockingScope getBlock() {
        return block;
    }

    public String getEnabledProperty() {
        return enabledProperty;
    }

    public String getSelectedProperty() {
        return selectedProperty;
    }

    private boolean invokeGetter(Method method) {
        try {
            Object[] args = method.getParameterCount() == 1 ? new Object[] {this} : new Object[0];
            return Boolean.TRUE.equals(method.invoke(actionMap.getActionsObject(), args));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("property of action \"" + actionName + "\" failed", unwrap(e));
        }
    }

    @Override
    public boolean isEnabled() {
        boolean enabled = super.isEnabled();
        if (enabled && isEnabledMethod != null) {
            enabled = invokeGetter(isEnabledMethod);
        }
        if (enabled && isDisabledMethod != null) {
            enabled = !invokeGetter(isDisabledMethod);
        }
        return enabled;
    }

    /**
     * @return the selected property, or the selected key if there is none
     */
    public boolean isSelected() {
        if (isSelectedMethod != null) {
            return invokeGetter(isSelectedMethod);
        }
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    /**
     * A selected state set on the action (e.g. by a toggle button) is written to the selected
     * property when it has a setter.
     */
    @Override
    public void putValue(String key, Object newValue) {
        if (SELECTED_KEY.equals(key) && newValue instanceof Boolean && setSelectedMethod != null) {
            try {
                setSelectedMethod.invoke(actionMap.getActionsObject(), newValue);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("setting selected of action \"" + actionName + "\" failed", unwrap(e));
            }
            super.putValue(key, isSelected());
        } else {
            super.putValue(key, newValue);
        }
    }

    /**
     * Updates the action after a property change of its actions object.
     *
     * @param propertyName the changed property
     */
    void actionsObjectPropertyChanged(String propertyName) {
        if (propertyName == null) {
            return;
        }
        if (propertyName.equals(enabledProperty) || propertyName.equals(disabledProperty)) {
            firePropertyChange("enabled", null, isEnabled());
        }
        if (propertyName.equals(selectedProperty) && isSelectedMethod != null) {
            super.putValue(SELECTED_KEY, isSelected());
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object actionsObject = actionMap.getActionsObject();
        Class<?>[] parameterTypes = actionMethod.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            arguments[i] = argument(parameterTypes[i], event);
        }
        Object result;
        try {
            result = actionMethod.invoke(actionsObject, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = unwrap(e);
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("action \"" + actionName + "\" failed", cause);
        }
        if (result instanceof Task) {
            Task<?, ?> task = (Task<?, ?>) result;
            if (task.getInputBlocker() == null) {
                task.setInputBlocker(new DefaultInputBlocker(task, block, blockTarget(event)));
            }
            actionMap.getContext().getTaskService().execute(task);
        }
    }

    private Object argument(Class<?> type, ActionEvent event) {
        if (type.isInstance(event)) {
            return event;
        }
        if (type == javax.swing.Action.class || type == ApplicationAction.class) {
            return this;
        }
        if (type == ActionMap.class || type == ApplicationActionMap.class) {
            return actionMap;
        }
        if (type == ResourceMap.class) {
            return resourceMap;
        }
        if (type == ApplicationContext.class) {
            return actionMap.getContext();
        }
        if (type.isInstance(actionMap.getContext().getApplication())) {
            return actionMap.getContext().getApplication();
        }
        return null;
    }

    private Object blockTarget(ActionEvent event) {
        switch (block) {
            case ACTION:
                return this;
            case COMPONENT:
            case WINDOW:
                if (event != null && event.getSource() instanceof Component) {
                    return event.getSource();
                }
                Object actionsObject = actionMap.getActionsObject();
                return actionsObject instanceof Component ? actionsObject : null;
            default:
                return null;
        }
    }

    private static Throwable unwrap(Exception e) {
        return e instanceof InvocationTargetException ? ((InvocationTargetException) e).getCause() : e;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + actionName + "]";
    }
}
