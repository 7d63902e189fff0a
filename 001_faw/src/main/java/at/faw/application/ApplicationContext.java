package at.faw.application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The services of an {@link Application}: resources ({@link ResourceManager}), actions
 * ({@link ApplicationActionMap}s), the task service and the task monitor.
 */
public class ApplicationContext {

    private final Application application;
    private final Class<? extends Application> applicationClass;
    private final ResourceManager resourceManager;
    private final List<TaskService> taskServices;
    private final Map<Object, WeakReference<ApplicationActionMap>> actionMaps = new WeakHashMap<>();
    private ApplicationActionMap globalActionMap;
    private TaskMonitor taskMonitor;

    protected ApplicationContext(Application application) {
        this.application = application;
        this.applicationClass = application.getClass();
        this.resourceManager = new ResourceManager(this);
        this.taskServices = Collections.singletonList(new TaskService("default"));
    }

    public final Application getApplication() {
        return application;
    }

    public final Class<? extends Application> getApplicationClass() {
        return applicationClass;
    }

    public final ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * @return the resource map of the application
     */
    public final ResourceMap getResourceMap() {
        return resourceManager.getResourceMap();
    }

    /**
     * @return the resource map of a class, chained to the application's map
     */
    public final ResourceMap getResourceMap(Class<?> cls) {
        return resourceManager.getResourceMap(cls);
    }

    /**
     * @return the resource map of a class and its superclasses up to {@code stopClass}, chained
     *         to the application's map
     */
    public final ResourceMap getResourceMap(Class<?> startClass, Class<?> stopClass) {
        return resourceManager.getResourceMap(startClass, stopClass);
    }

    /**
     * @return the action map of the application, with the actions of the application class and
     *         its superclasses
     */
    public synchronized ApplicationActionMap getActionMap() {
        if (globalActionMap == null) {
            globalActionMap = createActionMapChain(applicationClass, Application.class, application);
        }
        return globalActionMap;
    }

    /**
     * @return the action map of an object, see {@link #getActionMap(Class, Object)} with the
     *         object's class
     */
    public final ApplicationActionMap getActionMap(Object actionsObject) {
        if (actionsObject == null) {
            throw new IllegalArgumentException("null actions object");
        }
        return getActionMap(actionsObject.getClass(), actionsObject);
    }

    /**
     * Returns the action map of an object: one map per class from the object's class up to
     * {@code actionsClass}, each the parent of the one below, the last one with the application's
     * action map as parent. The maps use the resource map of the same classes. The chain is kept
     * for the object as long as it lives.
     *
     * @param actionsClass the last superclass whose actions are included
     * @param actionsObject the object the action methods are called on
     * @return the action map of the object's class
     */
    public synchronized ApplicationActionMap getActionMap(Class<?> actionsClass, Object actionsObject) {
        if (actionsClass == null || actionsObject == null) {
            throw new IllegalArgumentException("null actions class or object");
        }
        WeakReference<ApplicationActionMap> reference = actionMaps.get(actionsObject);
        ApplicationActionMap actionMap = reference == null ? null : reference.get();
        if (actionMap == null || actionMap.getActionsObject() != actionsObject
                || findInChain(actionMap, actionsClass) == null) {
            actionMap = createActionMapChain(actionsObject.getClass(), actionsClass, actionsObject);
            javax.swing.ActionMap last = actionMap;
            while (last.getParent() != null) {
                last = last.getParent();
            }
            last.setParent(getActionMap());
            actionMaps.put(actionsObject, new WeakReference<>(actionMap));
        }
        return actionMap;
    }

    private static ApplicationActionMap findInChain(ApplicationActionMap actionMap, Class<?> actionsClass) {
        for (javax.swing.ActionMap map = actionMap; map instanceof ApplicationActionMap; map = map.getParent()) {
            ApplicationActionMap applicationActionMap = (ApplicationActionMap) map;
            if (applicationActionMap.getActionsObject() != actionMap.getActionsObject()) {
                break;
            }
            if (applicationActionMap.getActionsClass() == actionsClass) {
                return applicationActionMap;
            }
        }
        return null;
    }

    private ApplicationActionMap createActionMapChain(Class<?> startClass, Class<?> stopClass, Object actionsObject) {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = startClass; c != null; c = c.getSuperclass()) {
            classes.add(c);
            if (c == stopClass) {
                break;
            }
        }
        Collections.reverse(classes);
        ResourceMap resourceMap = actionsObject == application && startClass == applicationClass ? getResourceMap()
                : getResourceMap(startClass, stopClass);
        ApplicationActionMap parent = null;
        for (Class<?> cls : classes) {
            ApplicationActionMap actionMap = new ApplicationActionMap(this, cls, actionsObject, resourceMap);
            actionMap.setParent(parent);
            parent = actionMap;
        }
        return parent;
    }

    /**
     * @return the default task service
     */
    public final TaskService getTaskService() {
        return taskServices.get(0);
    }

    /**
     * @return the task services of the application
     */
    public List<TaskService> getTaskServices() {
        return taskServices;
    }

    /**
     * @return the monitor of the application's tasks
     */
    public synchronized TaskMonitor getTaskMonitor() {
        if (taskMonitor == null) {
            taskMonitor = new TaskMonitor(this);
        }
        return taskMonitor;
    }
}
