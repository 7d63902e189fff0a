package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ModelActionRegistryContext;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.events.InternalEventListener;
import at.faw.alfresco.ezuno.application.events.StatusEvent;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.model.remote.Model;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.application.ApplicationActionMap;
import at.faw.application.ApplicationContext;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.SwingHelper;
import at.faw.swing.SwingSupport;
import at.faw.swing.XFrame;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Abstract Base class implementation for ViewComponent implementations.
 */
public abstract class AbstractViewComponent extends AbstractActionComponent implements ViewComponent,
        ApplicationEventPublisherAware, ApplicationEventPublisher, InitializingBean {

    /**
     * Created lazily by getControl(); null until then, which is what isControlCreated() reports.
     */
    private Component control;
    private SwingActionRegistryContext<Model> actionContext;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Notified from onEvent(). The same listener may be added more than once and is then notified
     * once per registration.
     */
    private List<InternalEventListener> eventListeners = new ArrayList<InternalEventListener>();

    /**
     * Constructor
     */
    protected AbstractViewComponent() {
    }

    /**
     * Registers the given {@code listener}. The registered listener will be notified in {@link #onEvent(ApplicationEvent)},<br>
     * see {@link InternalEventListener}.
     * 
     * @param listener
     *            The listener
     */
    protected void register(InternalEventListener listener) {
        eventListeners.add(Objects.requireNonNull(listener, "Listener must not be null"));
    }

    /**
     * Unregisters the given {@code listener}.<br>
     * <br>
     * If the {@code listener} wasn't registered before, nothing happens.
     * 
     * @param listener
     *            The listener
     */
    protected void unregister(InternalEventListener listener) {
        // List.remove drops only the first occurrence, so a listener registered twice stays
        // registered once.
        eventListeners.remove(Objects.requireNonNull(listener, "Listener must not be null"));
    }

    /**
     * Falls back to a ModelActionRegistryContext on first access unless one was set before.
     */
    public SwingActionRegistryContext<Model> getActionContext() {
        if (actionContext == null) {
            actionContext = new ModelActionRegistryContext();
        }
        return actionContext;
    }

    public void setActionContext(SwingActionRegistryContext<Model> actionContext) {
        this.actionContext = actionContext;
    }

    @Override
    public boolean isControlCreated() {
        return control != null;
    }

    @Override
    public Component getControl() {
        if (control == null) {
            // The field is assigned before the hook runs, so onControlCreated() may call
            // getControl() or isControlCreated() without creating a second control. The hook runs
            // only once.
            control = createControl();
            onControlCreated();
        }
        return control;
    }

    /**
     * Method that will be called as soon as the swing control has been created inside {@link #getControl()}.
     */
    protected void onControlCreated() {
        // intentionally empty
    }

    /**
     * Creates the swing {@link Component} inside {@link #getControl()} to be returned by this {@link AbstractViewComponent}.
     */
    protected abstract Component createControl();

    /**
     * Convenience method for accessing the global application
     */
    protected static BaseApplication getApplication() {
        return BaseApplication.getInstance();
    }

    /**
     * Convenience method to access the application context ...
     */
    protected static ApplicationContext getApplicationContext() {
        return getApplication().getContext();
    }

    /**
     * Returns the {@link ResourceMap} for the given {@code clazz}.
     * 
     * @param clazz
     *            The clazz to return the resource map for.
     * @return The resource map.
     */
    protected static ResourceMap getResourceMap(Class<?> clazz) {
        return getApplicationContext().getResourceMap(clazz, AbstractViewComponent.class);
    }

    protected ResourceMap getResourceMap() {
        return getApplicationContext().getResourceMap(getClass(), AbstractViewComponent.class);
    }

    protected ApplicationActionMap getActionMap() {
        return getApplicationContext().getActionMap(AbstractViewComponent.class, this);
    }

    protected User getCurrentUser() {
        return getApplication().getCurrentUser();
    }

    /**
     * @return The parent frame of the control created by this component, <code>null</code> if the control has not been
     *         created yet or such a parent cannot be found.
     */
    protected XFrame findRootFrame() {
        // Checked first so that looking up the frame never creates the control as a side effect.
        if (isControlCreated()) {
            return (XFrame) SwingUtilities.getAncestorOfClass(XFrame.class, getControl());
        }
        return null;
    }

    /**
     * @return the {@link Window} associated with this view component. This will be the active window, if this view component does not
     *         have a
     *         root frame.
     */
    @Override
    public Window getWindow() {
        XFrame frame = findRootFrame();
        if (frame != null) {
            // The Window is kept in the frame's "window" client property; the cast fails if
            // something else is stored under that key.
            return (Window) frame.getClientProperties().get("window");
        }
        return getApplication().getActiveWindow();
    }

    /**
     * Returns the root pane container of the component returned from {@link #getControl()}.
     * 
     * @return The root component
     */
    protected Component getRootComponent() {
        // Uses the field rather than getControl(), so the control is not created here.
        return (Component) SwingHelper.findRootPaneContainer(control);
    }

    protected void executeAction(Action action, Object source) {
        getApplication().executeAction(action, source);
    }

    protected void executeTask(Task<?, ?> task) {
        executeTask(task, Task.BlockingScope.APPLICATION);
    }

    protected void executeTask(Task<?, ?> task, Task.BlockingScope blocking) {
        // A null task is ignored rather than rejected.
        if (task == null) {
            return;
        }
        getApplication().executeTask(task, blocking, getRootComponent());
    }

    protected void updateStatus(String message) {
        publishEvent(new StatusEvent(this, message, -1));
    }

    /**
     * Should not be overwritten by subclasses, use {@link #doOnEvent(ApplicationEvent)} instead to react to a specific event.<br>
     * <br>
     * 
     * Furthermore, listeners registered by {@link #register(InternalEventListener)} will get notified.
     */
    @Override
    public final void onEvent(final ApplicationEvent event) {
        // doOnEvent() is handed to the event dispatch thread, while the internal listeners below
        // run on the calling thread, possibly before doOnEvent() has run. They must hand off Swing
        // work themselves.
        SwingSupport.executeInEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                doOnEvent(event);
            }
        });

        for (InternalEventListener eventListener : eventListeners) {
            eventListener.onEvent(event);
        }
    }

    /**
     * Sub classes should react to a specific {@link ApplicationEvent} sent by the application.
     * 
     * @param event
     *            The event
     */
    protected void doOnEvent(ApplicationEvent event) {
        // OVERWRITE IN SUB CLASSES
    }

    @Override
    public void publishEvent(Object event) {
        // Events published before the application is ready are dropped, not queued.
        if (getApplication().isReady()) {
            eventPublisher.publishEvent(event);
        }
    }

    @Override
    public final void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }

    @Override
    public final void afterPropertiesSet() throws Exception {
        onCreate();
    }

    /**
     * Subclasses of AbstractViewComponent can implement this method as an initialization property which will be called right
     * after an instance of the implementing subclass has been created.
     * <p>
     * <b>Please note that subclasses must not overwrite {@link #afterPropertiesSet()}, use {@link #onCreate()} instead.</b>
     */
    protected void onCreate() {
        // intentionally empty
    }
}
