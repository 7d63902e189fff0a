package at.faw.application;

import java.lang.reflect.Constructor;
import java.util.EventObject;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a Swing application with a life cycle, run on the event dispatch thread:
 * {@link #launch(Class, String[])} creates the application, then calls
 * {@link #initialize(String[])}, {@link #startup()} and, once the events queued by the startup
 * are handled, {@link #ready()}. {@link #exit(EventObject)} calls {@link #shutdown()} and
 * {@link #end()}.
 */
public abstract class Application {

    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    private static Application application;

    private final ApplicationContext context;
    private volatile boolean ready;

    protected Application() {
        context = new ApplicationContext(this);
    }

    /**
     * Creates an application of the class on the event dispatch thread and runs its start-up
     * life cycle; returns at once.
     *
     * @param applicationClass the application class, with a constructor without parameters
     * @param args the command line arguments passed to {@link #initialize(String[])}
     */
    public static <T extends Application> void launch(final Class<T> applicationClass, final String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                final Application created = create(applicationClass);
                created.initialize(args);
                created.startup();
                SwingUtilities.invokeLater(created::ready);
            } catch (Exception e) {
                logger.error("Application " + applicationClass.getName() + " failed to launch", e);
                throw new Error("Application " + applicationClass.getName() + " failed to launch", e);
            }
        });
    }

    /**
     * Creates an application of the class and makes it the instance.
     */
    static <T extends Application> T create(Class<T> applicationClass) throws Exception {
        Constructor<T> constructor = applicationClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        T created = constructor.newInstance();
        synchronized (Application.class) {
            application = created;
        }
        return created;
    }

    /**
     * @return the application launched last
     * @throws IllegalStateException if no application was launched
     */
    public static synchronized Application getInstance() {
        if (application == null) {
            throw new IllegalStateException("Application is not launched");
        }
        return application;
    }

    /**
     * Returns the application, which is created (but not launched) if there is none yet.
     *
     * @param applicationClass the class of the application
     * @return the application
     */
    public static synchronized <T extends Application> T getInstance(Class<T> applicationClass) {
        if (application == null) {
            try {
                create(applicationClass);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create application " + applicationClass.getName(), e);
            }
        }
        return applicationClass.cast(application);
    }

    public final ApplicationContext getContext() {
        return context;
    }

    /**
     * First step of the life cycle; does nothing by default.
     *
     * @param args the command line arguments
     */
    protected void initialize(String[] args) {
    }

    /**
     * Second step of the life cycle, usually creates and shows the user interface.
     */
    protected abstract void startup();

    /**
     * Last step of the life cycle, called when the events of the startup are handled; marks the
     * application ready. Subclasses call super first.
     */
    protected void ready() {
        setReady(true);
    }

    public boolean isReady() {
        return ready;
    }

    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Exits the application, see {@link #exit(EventObject)}.
     */
    public final void exit() {
        exit(null);
    }

    /**
     * Calls {@link #shutdown()}, then {@link #end()}; an error of the shutdown is logged and
     * does not stop the end.
     *
     * @param event the event that caused the exit, may be null
     */
    public void exit(EventObject event) {
        try {
            shutdown();
        } catch (Exception e) {
            logger.warn("Unexpected error in Application.shutdown()", e);
        } finally {
            end();
        }
    }

    /**
     * Releases the resources of the application; stops the task services.
     */
    protected void shutdown() {
        for (TaskService taskService : context.getTaskServices()) {
            taskService.shutdown();
        }
    }

    /**
     * Ends the JVM.
     */
    protected void end() {
        Runtime.getRuntime().exit(0);
    }
}
