package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.application.events.ActionApplicationEvent;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.support.SplashScreenManager;
import at.faw.alfresco.ezuno.application.support.StartupProgress;
import at.faw.alfresco.ezuno.plugin.Plugins;
import at.faw.application.Application;
import at.faw.application.ApplicationActionMap;
import at.faw.application.DefaultInputBlocker;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.SwingSupport;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Extension to {@code Application} for representing Swing applications that use
 * Spring Framework for dependency injection.
 * <p>
 * The context is loaded within the application life cycle in the stage {@link #initialize(String[])}. Then it can be retrieved
 * from any context after the application has entered the later default stages {@link #startup()}, {@link #ready()}, etc.
 * 
 */
public abstract class SpringApplication extends Application implements
        ApplicationListener<ActionApplicationEvent>, ApplicationEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(SpringApplication.class);

    /**
     * Convenience override of {@link Application#getInstance()} that
     * assumes an {@code SpringApplication} as the return value.
     * 
     * @see Application#getInstance()
     */
    public static SpringApplication getInstance() {
        // Throws ClassCastException if the running application is not a SpringApplication.
        return (SpringApplication) Application.getInstance();
    }

    /**
     * Static, so it is shared by every caller in the JVM and created at most once, lazily.
     */
    private static StartupProgress startupProgress;

    /**
     * Provide a reference for the progress updates during application
     * initialization. The progress is reported in percent (0-100).
     * <p>
     * Values for the splash screen can be configured in the
     * {@link ResourceMap} of this Application.
     */
    public StartupProgress getStartupProgress() {
        if (startupProgress == null) {
            startupProgress = createStartupProgress();
        }
        return startupProgress;
    }

    /**
     * Create a {@link SplashScreenManager} for reporting the progress during
     * startup to the user.
     * 
     * @return a {@code StartupProgress} object to report progress during
     *         application startup
     */
    protected SplashScreenManager createStartupProgress() {
        final ResourceMap resourceMap = getResourceMap();
        final ImageIcon image = resourceMap.getImageIcon("splashScreen.image");
        // The splash screen counts up to 100 progress units, matching the percentages reported in
        // initialize() and startup().
        final SplashScreenManager splashScreen = new SplashScreenManager(100, image);

        // try to load any further values for the splash screen
        Color color = resourceMap.getColor("splashScreen.backgroundColor");
        if (color != null) {
            splashScreen.setBackgroundColor(color);
        }
        color = resourceMap.getColor("splashScreen.progressBarColor");
        if (color != null) {
            splashScreen.setProgressBarColor(color);
        }
        color = resourceMap.getColor("splashScreen.progressMessageColor");
        if (color != null) {
            splashScreen.setProgressMessageColor(color);
        }
        // A border is drawn only when both a border color and a positive border width are
        // configured.
        color = resourceMap.getColor("splashScreen.borderColor");
        if (color != null) {
            final Integer width = resourceMap.getInteger("splashScreen.borderWidth");
            if (width != null) {
                if (width > 0) {
                    splashScreen.setLineBorder(color, width);
                }
            }

        }

        return splashScreen;
    }

    /**
     * Initialize the spring application context as early as possible in life
     * cycle.
     * 
     * @see Application#initialize(String[])
     */
    protected final void initialize(String[] args) {
        // Runs before the context exists, so the superclass initialization cannot use any Spring
        // beans.
        super.initialize(args);
        // Progress goes 30, 40, 50, 70 here, then 80 and 100 in startup().
        startupProgress = getStartupProgress();
        startupProgress.worked(30);

        // load spring configuration
        springContext = createContext();
        startupProgress.worked(40);
        // Bean definitions are loaded and singletons created here. A failure propagates, because
        // the plugin-less retry in createContext() only covers creating the context.
        springContext.refresh();
        startupProgress.worked(50);

        // Called after refresh(), so implementations can already use getBean().
        doInitialize();
        startupProgress.worked(70);
    }

    /**
     * Create the {@code ConfigurableApplicationContext} that is used as basis
     * for all Spring capabilities of this application.
     * 
     * @return a {@code ConfigurableApplicationContext} contain the spring
     *         configuration for this application.
     */
    protected ConfigurableApplicationContext createContext() {
        try {
            // First try with plugins. If that fails, retry with the startup context only. An
            // exception from the second attempt is not caught.
            return createContext(true);
        } catch (final Exception e) {
            // in case there is an error retry in save mode without plugins
            // if this fails an exception is thrown
            logger.error("Retying in safe mode", e);
            return createContext(false);
        }
    }

    /**
     * Create the {@code ConfigurableApplicationContext} that is used as basis
     * for all Spring capabilities of this application.
     * 
     * @param withPlugins
     *            specify if context should include plug-ins
     * 
     * @return a {@code ConfigurableApplicationContext} contain the spring
     *         configuration for this application.
     */
    protected ConfigurableApplicationContext createContext(final boolean withPlugins) {
        try {
            // The false argument means Spring does not refresh the context in its constructor;
            // initialize() refreshes it explicitly.
            return new ClassPathXmlApplicationContext(getConfigLocations(withPlugins), false);
        } catch (final Exception e) {
            // Wrapped so that callers see a single exception type for any creation failure.
            throw new ApplicationException("Error creating spring context", e);
        }
    }

    /**
     * Perform any required application initialization. All access to
     * {@link #getSpringContext()} is possible in implementations of this method
     * using e.g. {@link #getBean(Class)}.
     */
    protected abstract void doInitialize();

    private ConfigurableApplicationContext springContext;

    /**
     * Retrieve the reference to the spring context that was loaded for this
     * application. If called before the application was initialized properly
     * (before {@link #initialize(String[])} was called) the result is undefined
     * (most likely the method will return null in this case).
     */
    protected ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }

    /**
     * Retrieve configuration locations for Spring context definitions. The
     * default implementation returns a list containing
     * <code>spring/startup-context.xml</code>. To add additional locations override
     * this method and apply {@code super.getConfigLocations()} to retrieve
     * default list.
     * 
     * @param withPlugins
     *            include plugin definitions
     * 
     * @return list of configuration locations for Spring context
     */
    protected String[] getConfigLocations(final boolean withPlugins) {
        final List<String> paths = new ArrayList<>();
        // The startup context always comes first; any plugin location is appended after it.
        paths.add("spring/startup-context.xml");

        if (withPlugins) {
            paths.add(Plugins.getPluginScanPattern(false));
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Perform any required startup tasks for this application. At that point
     * all initialization code is executed and therefore the context is
     * available for loading any spring beans.
     * <p>
     * When possible the actual implementation should instead be done in
     * {@link #ready()}.
     */
    protected final void startup() {
        // Reuses the same progress object as initialize(), so the splash screen continues from 70.
        getStartupProgress().worked(80);
        doStartup();
        getStartupProgress().worked(100);
    }

    /**
     * Perform any required startup tasks for this application. At that point
     * all initialization code is executed and therefore the context is
     * available for loading any spring beans.
     * <p>
     * When possible the actual implementation should instead be done in
     * {@link #ready()}.
     */
    protected abstract void doStartup();

    /**
     * Execute the action specified by the {@code actionName}. The actual
     * implementation of the action is determined by the {@code source} object.
     * If no action could be found for the given name no operation is performed.
     * 
     * @param actionName
     *            the name of the action to execute, should be the name in the
     *            {@link ApplicationActionMap}.
     * @param source
     *            the <code>ActionSource</code> that owns the action properties
     */
    public void executeAction(final String actionName, final Object source) {
        // Actions are looked up in the action map of the source object, not the application-wide
        // map.
        final Action action = getActionMap(source).get(actionName);
        executeAction(action, source);
    }

    /**
     * Execute the specified action.
     * 
     * @param action
     *            the action to execute
     * @param source
     *            the <code>ActionSource</code> that owns the action properties
     */
    public void executeAction(final Action action, final Object source) {
        // A null action, for example an unknown name, does nothing.
        if (action != null) {
            // The command may be null if the action has no ACTION_COMMAND_KEY; the event id is
            // always 0.
            final String command = (String) action
                    .getValue(Action.ACTION_COMMAND_KEY);
            action.actionPerformed(new ActionEvent(source, 0, command));
        }
    }

    /**
     * Execute the specified {@code task}.
     * <p>
     * This method applies the specified component and blocking scope to an
     * {@link InputBlocker} and assigns it to the specified task, before passing
     * the task to the {@link TaskService}. No task is executed when the
     * {@code task} is {@code null}
     * 
     * @param task
     *            the task to execute
     * @param blockingScope
     *            the blocking scope for this task
     * @param component
     *            the component that may be blocked by this task if applicable
     *            for the specified {@code blockingScope}
     */
    public void executeTask(final Task<?, ?> task, final Task.BlockingScope blockingScope,
            final Object component) {
        if (task == null) {
            return;
        }

        // The blocker must be attached before the task is handed to the task service.
        final DefaultInputBlocker inputBlocker = new DefaultInputBlocker(task, blockingScope, component);

        task.setInputBlocker(inputBlocker);
        getContext().getTaskService().execute(task);
    }

    @Override
    protected void shutdown() {
        // The superclass shuts down first, so beans are still available while it runs. The context
        // is closed last.
        super.shutdown();
        springContext.close();
    }

    /**
     * Process the event in the event dispatch thread.
     * 
     * @see #doOnApplicationEvent(ActionApplicationEvent)
     * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
     */
    public final void onApplicationEvent(final ActionApplicationEvent event) {
        // Spring may publish from any thread; subclasses handle the event only on the event
        // dispatch thread.
        SwingSupport.executeInEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                SpringApplication.this.doOnApplicationEvent(event);
            }
        });
    }

    /**
     * Handle the specified event; called in the event dispatch thread. The
     * default implementation does nothing.
     * 
     * @see #onApplicationEvent(ActionApplicationEvent)
     */
    protected void doOnApplicationEvent(final ActionApplicationEvent event) {
    }

    // ////////// Simplified access to Spring context

    /**
     * Convenience method for retrieving a defined inner Spring bean for the
     * specified target type from the context.
     *
     * @param type
     *            the (base) type of the bean to look up
     * @return the bean instance of the corresponding type (never {@code null})
     * 
     * @see ConfigurableListableBeanFactory#getBean(Class)
     */
    public <T> T getBean(final Class<T> type) {
        // Spring throws if no bean of this type exists or if more than one matches.
        return getSpringContext().getBean(type);
    }

    /**
     * Convenience method for retrieving a defined inner Spring bean for the
     * specified target type from the context.
     *
     * @param name
     *            the name of the bean to retrieve
     * @param type
     *            the (base) type of the bean to look up
     * @return the bean instance of the corresponding type (never {@code null})
     * 
     * @see ConfigurableListableBeanFactory#getBean(Class)
     */
    public <T> T getBean(final Class<T> type, final String name) {
        return getSpringContext().getBean(name, type);
    }

    // /////////// Simplified access to Spring specific context-components

    @Override
    public void publishEvent(final Object event) {
        getSpringContext().publishEvent(event);
    }

    // /////////// Simplified access to Ezuno specific context-components

    /**
     * Retrieve the resource map for this application at its default resource
     * location based on the {@link Application} subclass name.
     * 
     * @see ApplicationContext#getResourceMap()
     */
    public ResourceMap getResourceMap() {
        return getContext().getResourceMap();
    }

    /**
     * Retrieve the resource map for the specified object at its default
     * resource location based on it's class name.
     * 
     * @param resourcesObject
     *            the object for which we need resources
     * @see ApplicationContext#getResourceMap(Class)
     */
    public ResourceMap getResourceMap(final Object resourcesObject) {
        // Resources are resolved from the runtime class of the object, so a subclass gets its own
        // resource map.
        return getContext().getResourceMap(resourcesObject.getClass());
    }

    /**
     * Return the application's {@link ApplicationActionMap}
     * 
     * @see ApplicationContext#getActionMap()
     */
    public ApplicationActionMap getActionMap() {
        return getContext().getActionMap();
    }

    /**
     * Return the application's {@link ApplicationActionMap} for this object
     * 
     * @see ApplicationContext#getActionMap(Object)
     */
    public ApplicationActionMap getActionMap(final Object actionsObject) {
        return getContext().getActionMap(actionsObject);
    }
}
