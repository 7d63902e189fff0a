package at.faw.application;

import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;

/**
 * The actions of the {@link Action} methods that one class declares, for one actions object.
 * The maps of an object's class and its superclasses form a parent chain, which ends in the
 * application's action map.
 */
public class ApplicationActionMap extends ActionMap {

    private static final long serialVersionUID = 1L;

    private final transient ApplicationContext context;
    private final transient ResourceMap resourceMap;
    private final Class<?> actionsClass;
    private final transient Object actionsObject;
    private final List<ApplicationAction> actions = new ArrayList<>();

    /**
     * @param context the application context
     * @param actionsClass the class whose declared {@link Action} methods become actions
     * @param actionsObject the object the methods are called on
     * @param resourceMap the resources of the actions
     */
    public ApplicationActionMap(ApplicationContext context, Class<?> actionsClass, Object actionsObject,
            ResourceMap resourceMap) {
        if (context == null || actionsClass == null || actionsObject == null) {
            throw new IllegalArgumentException("null context, actions class or actions object");
        }
        this.context = context;
        this.actionsClass = actionsClass;
        this.actionsObject = actionsObject;
        this.resourceMap = resourceMap;
        for (Method method : actionsClass.getDeclaredMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation != null) {
                String name = annotation.name().isEmpty() ? method.getName() : annotation.name();
                ApplicationAction action = new ApplicationAction(this, resourceMap, name, method,
                        annotation.enabledProperty(), annotation.disabledProperty(), annotation.selectedProperty(),
                        annotation.block());
                actions.add(action);
                put(name, action);
            }
        }
        if (!actions.isEmpty()) {
            addActionsPropertyChangeListener();
        }
    }

    public final ApplicationContext getContext() {
        return context;
    }

    public final Class<?> getActionsClass() {
        return actionsClass;
    }

    public final Object getActionsObject() {
        return actionsObject;
    }

    public final ResourceMap getResourceMap() {
        return resourceMap;
    }

    /**
     * @return the actions of this map, without those of its parents
     */
    public List<ApplicationAction> getActions() {
        return new ArrayList<>(actions);
    }

    /**
     * Listens to the property changes of the actions object, if it fires any, to update the
     * actions' enabled and selected states.
     */
    private void addActionsPropertyChangeListener() {
        Method method;
        try {
            method = actionsObject.getClass().getMethod("addPropertyChangeListener", PropertyChangeListener.class);
        } catch (NoSuchMethodException e) {
            return;
        }
        method.setAccessible(true);
        PropertyChangeListener listener = event -> {
            for (ApplicationAction action : actions) {
                action.actionsObjectPropertyChanged(event.getPropertyName());
            }
        };
        try {
            method.invoke(actionsObject, listener);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("cannot listen to " + actionsObject.getClass().getName(), e);
        }
    }
}
