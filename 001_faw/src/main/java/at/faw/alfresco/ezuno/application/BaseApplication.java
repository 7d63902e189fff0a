package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.application.config.ConfigurationStatus;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.config.value.ValueStatus;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.descriptor.ConfigurationDescriptor;
import at.faw.alfresco.ezuno.application.descriptor.EnvironmentType;
import at.faw.alfresco.ezuno.application.events.ActionApplicationEvent;
import at.faw.alfresco.ezuno.application.events.CommandEvent;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.ExitEvent;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.events.NotificationEvent;
import at.faw.alfresco.ezuno.application.events.WorkContextEvent;
import at.faw.alfresco.ezuno.application.events.command.AbstractCommand;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.events.command.CommandRegistry;
import at.faw.alfresco.ezuno.application.exceptions.handler.ExceptionHandler;
import at.faw.alfresco.ezuno.application.exceptions.handler.ExceptionHandlerRegistry;
import at.faw.alfresco.ezuno.application.ui.dialogs.LoginDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.Result;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.pages.DefaultPageInputMap;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.application.ui.tray.ApplicationTray;
import at.faw.alfresco.ezuno.application.ui.tray.MinimalApplicationTray;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.alfresco.ezuno.connection.ConnectionState;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.Application;
import at.faw.application.FileView;
import at.faw.application.ResourceManager;
import at.faw.application.ResourceMap;

import de.ailis.oneinstance.OneInstance;
import de.ailis.oneinstance.OneInstanceListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * The Class BaseApplication.
 */
public abstract class BaseApplication extends SpringApplication implements EventSource {

    /** The class logger. */
    private static Logger logger = LoggerFactory.getLogger(BaseApplication.class);

    /** The run args. */
    private static String[] runArgs;

    /**
     * Gets the single instance of BaseApplication.
     *
     * @return single instance of BaseApplication
     */
    public static BaseApplication getInstance() {
        return (BaseApplication) SpringApplication.getInstance();
    }

    /**
     * Starts an application.
     *
     * @param <T> the application type
     * @param application the application class
     * @param args the startup arguments
     */
    public static <T extends BaseApplication> void start(Class<T> application, String[] args) {
        // Only the instance that registers first goes on to launch. Otherwise this process does
        // nothing more here, and its arguments go to the listener in the running instance.
        if (canStart(args)) {
            // Arguments are stored before launch, because launch passes the static runArgs, not a
            // parameter.
            provideArgs(args, true);
            setup();
            launch(application);
        }
    }

    /**
     * Installs the SLF4J handler and sets the read and connect timeout properties.
     */
    protected static void setup() {
        // Make sure the SLF4J Bridge handler is setup for JUL logging
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Root JUL handlers are removed first so JUL records are not written twice, once by the
        // console handler and once through SLF4J.
        SLF4JBridgeHandler.install();

        // Set connection timeout parameters
        System.setProperty("sun.net.client.defaultReadTimeout", "7200000");
        // Read timeout 7200000 ms is 2 hours and connect timeout 10000 ms is 10 seconds. Both are
        // JVM-wide defaults for URL connections.
        System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
    }

    /**
     * Checks if is possible to start an application of this type with the given arguments.
     *
     * @param args the arguments to be checked
     * @return true, if it is possible to start
     */
    protected static boolean canStart(String[] args) {
        OneInstance oneInstance = OneInstance.getInstance();
        // Runs in the already running instance whenever another process with the same key starts.
        oneInstance.addListener(new OneInstanceListener() {

            @Override
            public boolean newInstanceCreated(File workingDir, String[] args) {
                try {
                    // Any failure is logged and reported as false, so a bad argument never lets
                    // the second process start.
                    return doNewInstanceCreated(args);
                } catch (Exception e) {
                    logger.error("Error creating new instance for arguments " + ArrayUtils.toString(args), e);
                    return false;
                }
            }

            public boolean doNewInstanceCreated(String[] args) {
                BaseApplication application = getInstance();
                // Ignored until the application is ready. If the arguments hold no consumable
                // link, the user gets a window instead.
                if (application.isReady() && !application.consumeArgs(args)) {
                    WindowRegistry registry = application.getWindowRegistry();
                    // A new window is opened only when the registry allows one and multi-start is
                    // enabled. Otherwise the active window is brought up.
                    if (registry.canCreate() && application.getSetting("setting.application.window.multi.start").isTrue()) {
                        application.getWindowRegistry().create().showPage();
                    } else {
                        application.getActiveWindow().show();
                    }
                }
                // Always false. The second process never starts, and this instance has handled its
                // arguments.
                return false;
            }
        });
        // The key is BaseApplication.class for every subclass, so all platform variants share one
        // instance lock.
        return oneInstance.register(BaseApplication.class, args);
    }

    /**
     * Starts an application.
     *
     * @param <T> the application type
     * @param application the application class
     */
    protected static <T extends BaseApplication> void launch(Class<T> application) {
        // runArgs may have been replaced or extended through provideArgs before this call.
        Application.launch(application, runArgs);
    }

    /** The application tray. */
    private ApplicationTray tray;

    /** The restart flag. */
    private boolean restart;

    /** The application descriptor. */
    private ApplicationDescriptor applicationDescriptor;

    /** The application settings. */
    private Settings settings;

    /** The run as administrator flag. */
    private boolean runAsAdministrator;

    /** The command registry. */
    private CommandRegistry commandRegistry;

    /** The window registry. */
    private WindowRegistry windowRegistry;

    /** The OS file view. */
    private FileView fileView;

    /**
     * Created eagerly. Its root and path are kept in step by WorkContextEvent in
     * doOnApplicationEvent.
     */
    private WorkContextImpl workContext = new WorkContextImpl();

    /**
     * Instantiates a new base application.
     */
    protected BaseApplication() {
        // Setup resource location
        ResourceManager resourceManager = getContext().getResourceManager();
        // Resources are looked up under the "i18n" root folder, not in a per-class folder.
        resourceManager.setResourceFolder("");
        resourceManager.setResourceRootFolder("i18n");

        // Register commands
        commandRegistry = new CommandRegistry();
        // MESSAGE: argument 0 is the text, argument 1 an optional LogLevel name. A "BASE64:"
        // prefix marks UTF-8 text in Base64, e.g. "BASE64:SGk=" becomes "Hi".
        commandRegistry.registerCommand("MESSAGE", new AbstractCommand(1, 2) {

            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                String message = descriptor.getArgument(0);
                if (StringUtils.startsWith(message, "BASE64:")) {
                    message = StringUtils.removeStart(message, "BASE64:");
                    message = new String(Base64.decodeBase64(message), StandardCharsets.UTF_8);
                }
                final String severity = descriptor.getArgument(1);
                // A missing severity defaults to INFO.
                final LogLevel logLevel = severity == null ? LogLevel.INFO : LogLevel.valueOf(severity);
                BaseApplication.this.notify(logLevel, message);
            }

        });
        // VIEW: argument 0 is an element id, argument 1 an optional page number.
        commandRegistry.registerCommand("VIEW", new AbstractCommand(1, 2) {

            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                RemoteService remoteService = BaseApplication.this.getBean(RemoteService.class);
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                DefaultPageInputMap map = new DefaultPageInputMap();
                ElementReference reference = remoteService.getElementById(identity, true);
                // An id that resolves to no element shows nothing.
                if (reference != null) {
                    map.put("REFERENCE", reference);
                    // A missing or non-numeric page becomes -1. Together with the check below,
                    // only pages of 1 or more are passed, so "0" is dropped too.
                    int page = NumberUtils.toInt(descriptor.getArgument(1), -1);
                    if (page > 0) {
                        map.put("PAGE", page);
                    }
                    BaseApplication.this.getActiveWindow().showPage("viewerPage", map);
                }
            }

        });
        // LOGIN: argument 0 is a ticket, argument 1 an optional settings profile. An unknown
        // profile is only logged, and login goes on with the active profile.
        commandRegistry.registerCommand("LOGIN", new AbstractCommand(1, 2) {

            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                // Switch to profile if passed
                String profile = descriptor.getArgument(1);
                if (profile != null) {
                    if (BaseApplication.this.getSettings().hasProfile(profile)) {
                        logger.debug("Using profile \"{}\" to login", profile);
                        BaseApplication.this.getSettings().setProfile(profile);
                    } else {
                        logger.warn("Profile \"{}\" to login not found, using active profile \"{}\"", profile, BaseApplication.this.getSettings().getProfile());
                    }
                }
                String ticket = descriptor.getArgument(0);
                // The user is fixed to "ROLE_TICKET" and the ticket becomes the password. Both are
                // marked STATIC.
                BaseApplication.this.getSetting("setting.authentication.user").setValue("ROLE_TICKET").setStatus(ValueStatus.STATIC);
                BaseApplication.this.getSetting("setting.authentication.password").setValue(ticket).setStatus(ValueStatus.STATIC);
                if (BaseApplication.this.isReady()) { // Initial is done via login dialog automatically
                    // A running instance restarts so the new credentials take effect through
                    // ready().
                    BaseApplication.this.restart();
                }
            }

        });
    }

    /**
     * Consumes the given application arguments.
     *
     * @param args the application arguments
     * @return true, if arguments could be consumed
     */
    protected boolean consumeArgs(String[] args) {
        // Only the lengths are compared. The caller's array is never modified, so true means the
        // first argument was consumed.
        int length = args.length;
        args = consumeArgsInternal(args);
        return (length != args.length);
    }

    /**
     * Consumes the application arguments.
     */
    protected void consumeArgs() {
        // Keeps only what was not consumed. doStartup and ready both call this, so a link left
        // over at startup is retried after login, and a consumed one never runs twice.
        runArgs = consumeArgsInternal(runArgs);
    }

    /**
     * Provide application startup arguments.
     *
     * @param args the arguments
     * @param replace true to replace the current arguments, false to append to them
     */
    protected static void provideArgs(String[] args, boolean replace) {
        // When appending, a null runArgs is handled by ArrayUtils.addAll and yields a copy of
        // args.
        runArgs = replace ? args : ArrayUtils.addAll(runArgs, args);
    }

    /**
     * Consumes the application arguments.
     *
     * @param args the given arguments
     * @return the remaining application arguments that could not be consumed
     */
    protected String[] consumeArgsInternal(String[] args) {
        // Null or empty input is returned unchanged.
        if (ArrayUtils.isEmpty(args)) {
            return args;
        }
        LinkService linkService = getBean(LinkService.class);
        // Only the first argument is examined, so at most one argument is consumed per call.
        String link = args[0];
        File file = new File(link);
        // A path to an existing file means the link is read from that file. A null result from
        // readLinkFile leaves the arguments unconsumed.
        if (file.exists()) {
             // Link is readable file
            link = linkService.readLinkFile(file);
        }
        if (link != null) {
            if (linkService.isCommandLink(link)) {
                CommandDescriptor desc = linkService.getCommandDescriptor(link);
                if (desc != null) {
                    // Execute command
                    ConnectionState state = getConnectionState();
                    // Runtime commands are published only while online. Offline, they stay in the
                    // arguments for a later consumeArgs call.
                    boolean publish = state.isOnline() || !desc.isRuntime();
                    if (publish) {
                        User user = getCurrentUser();
                        // Sender and recipient are both the current user when one is known.
                        // Otherwise they are left as parsed.
                        if (user != null) {
                            desc.setSender(user.getUserName());
                            desc.setRecipient(user.getUserName());
                        }
                        publishCommand(desc);
                        args = ArrayUtils.remove(args, 0); // Consume
                    }
                }
            } else if (linkService.isBrowserLink(link)) {
                getBean(DesktopService.class).openBrowser(link);
                args = ArrayUtils.remove(args, 0); // Consume
            } else {
                // Any link that is neither a command nor a browser link goes to the fallback and
                // is consumed.
                linkService.executeLinkFallbackCommand(link);
                args = ArrayUtils.remove(args, 0); // Consume
            }
        }
        return args;
    }

    @Action
    public void restart() {
        // The restart flag makes end() skip super.end() during this exit. The finally block clears
        // it even if exit throws.
        getStartupProgress().worked(0);
        try {
            setRestart(true);
            exit(new ExitEvent(this, false));
        } finally {
            setRestart(false);
        }
        // If exit left the application ready, only the progress is finished. Otherwise the same
        // class is launched again with the current runArgs.
        if (isReady()) {
            getStartupProgress().finished();
        } else {
            getStartupProgress().worked(10);
            launch(getClass());
        }
    }

    @Override
    protected void end() {
        // Suppressed while restarting, so exit does not run super.end() before the relaunch in
        // restart().
        if (!isRestart()) {
            super.end();
        }
    }

    /**
     * Gets the application descriptor.
     *
     * @return the application descriptor
     */
    public ApplicationDescriptor getApplicationDescriptor() {
        // The bean is looked up once and cached. The same applies to settings and the window
        // registry.
        if (applicationDescriptor == null) {
            applicationDescriptor = getBean(ApplicationDescriptor.class);
        }
        return applicationDescriptor;
    }

    /**
     * Gets the settings.
     *
     * @return the settings
     */
    protected Settings getSettings() {
        if (settings == null) {
            settings = getBean(Settings.class);
        }
        return settings;
    }

    /**
     * Gets the setting with the specified key.
     *
     * @param key the setting key
     * @return the setting
     */
    protected Setting getSetting(String key) {
        return getSettings().getSetting(key);
    }

    /**
     * Checks if the application is restarting.
     *
     * @return true, if the application is restarting
     */
    public boolean isRestart() {
        return restart;
    }

    /**
     * Sets the restart flag.
     *
     * @param restart true, if application should restart
     */
    protected void setRestart(boolean restart) {
        this.restart = restart;
    }

    /**
     * Subclasses call super first. Keep it free of side effects.
     */
    @Override
    protected void doInitialize() {
        // Do nothing
    }

    @Override
    protected void doStartup() {
        // Argument and connection failures are only logged, so startup always continues to the
        // tray and the main page.
        try {
            consumeArgs();
        } catch (Exception e) {
            logger.error("Error consuming arguments on initialization", e);
        }
        try {
            RemoteService remoteService = getBean(RemoteService.class);
            ConnectionState state = remoteService.connect();
            logger.info("Initial connection: {}", state);
        } catch (Exception e) {
            logger.error("Error initializing repository", e);
        }
        ComponentFactory.getInstance().init();
        installTray();
        publishEvent(new LifecycleEvent(this, LifecycleEvent.Lifecycle.STARTUP));
        ApplicationDescriptor descriptor = getApplicationDescriptor();
        ConfigurationDescriptor configuration = descriptor.getConfigurationDescriptor();
        EnvironmentType environmentType = descriptor.getEnvironmentType();
        String configurationName = configuration.getName();
        ResourceMap resourceMap = getResourceMap();
        String environmentMessageKey = MessageSupport.toKey(environmentType, MessageSupport.Type.TEXT);
        // The environment notice appears only for DEVELOPMENT, TEST and INTEGRATION. The
        // configuration name is passed as the message argument.
        if (environmentType == EnvironmentType.DEVELOPMENT || environmentType == EnvironmentType.TEST || environmentType == EnvironmentType.INTEGRATION) {
            String message = resourceMap.getString(environmentMessageKey, configurationName);
            notify(LogLevel.INFO, message);
        }

        Window window = getMainWindow();
        try {
            window.showPage();
        } catch (Exception e) {
            logger.error("Error opening main page on startup", e);
        }
    }

    /**
     * Install application tray.
     *
     * @return the application tray
     */
    protected ApplicationTray installTray() {
        // Created and installed at most once. getTray and exit also come through here.
        if (tray == null) {
            tray = createTray();
            tray.install();
        }
        return tray;
    }

    /**
     * Creates the application tray. This tray implementation will be used per default.
     *
     * @return the application tray
     */
    protected ApplicationTray createTray() {
        return new MinimalApplicationTray();
    }

    @Override
    protected void ready() {
        super.ready();
        ConnectionState state = getConnectionState();

        Setting configStatus = getSetting("setting.config.state");
        // The login dialog is shown when offline and either the configuration is not yet CHECKED
        // or the server is reachable. If online, or offline and unreachable with a checked
        // configuration, it is skipped and the state is stored as CHECKED.
        boolean checked = configStatus.getValue(ConfigurationStatus.class) == ConfigurationStatus.CHECKED;
        if (!state.isOnline() && (!checked || state.isReachable())) {
            ApplicationStatus status = showLoginDialog();
            // RESTART and SHUTDOWN return before the arguments are consumed and before READY is
            // published. Any other result falls through.
            if (ApplicationStatus.RESTART == status) {
                restart();
                return;
            }
            if (ApplicationStatus.SHUTDOWN == status) {
                exit();
                return;
            }
        } else {
            configStatus.setValue(ConfigurationStatus.CHECKED);
        }
        // Picks up arguments left over by doStartup, e.g. runtime commands that needed a
        // connection.
        consumeArgs();
        publishEvent(new LifecycleEvent(this, LifecycleEvent.Lifecycle.READY));
    }

    /**
     * Shows the login dialog.
     *
     * @return the application status resulting from the login dialog
     */
    public ApplicationStatus showLoginDialog() {
        LoginDialog dialog = new LoginDialog(getSettings());
        // The dialog is parented to the active window's control.
        Result<ApplicationStatus> result = dialog.show(getActiveWindow().getControl());
        return result.getValue();
    }

    /**
     * Gets the tray.
     *
     * @return the application tray
     */
    public ApplicationTray getTray() {
        return installTray();
    }

    @Action
    public void quit() {
        exit(new ExitEvent(this, true));
    }

    @Override
    public void exit(EventObject event) {
        // The tray is removed before the superclass exit runs.
        ApplicationTray tray = getTray();
        if (tray != null) {
            tray.unistall();
        }
        super.exit(event);
    }

    @Override
    protected void shutdown() {
        // Ready is cleared first, so the instance listener ignores new launches during shutdown.
        // Settings are saved before the windows close.
        setReady(false);
        publishEvent(new LifecycleEvent(this, LifecycleEvent.Lifecycle.SHUTDOWN));
        // Save changes in the settings
        getSettings().save();

        // Close and remove all open windows
        getWindowRegistry().closeAll();
        super.shutdown();
    }

    /**
     * Checks if the application runs with administrator privileges.
     *
     * @return true, if the application runs as administrator
     */
    public boolean isRunAsAdministrator() {
        return runAsAdministrator;
    }

    /**
     * Sets the run as administrator flag.
     *
     * @param runAsAdministrator true, if the the application runs as administrator
     */
    public void setRunAsAdministrator(boolean runAsAdministrator) {
        this.runAsAdministrator = runAsAdministrator;
    }

    /**
     * Gets the command registry.
     *
     * @return the command registry
     */
    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    /**
     * Creates a notification.
     *
     * @param severity the severity
     * @param message the message
     */
    public void notify(LogLevel severity, String message) {
        publishEvent(new NotificationEvent(this, severity, message));
    }

    @Override
    public void doOnApplicationEvent(ActionApplicationEvent event) {
        // The superclass handles the event first. A ConnectionEvent only updates the tray and
        // stops here.
        super.doOnApplicationEvent(event);
        if (event instanceof ConnectionEvent) {
            ConnectionEvent connectionEvent = (ConnectionEvent) event;
            getTray().setOnline(connectionEvent.getConnectionState().isOnline());
            return;
        }
        if (event instanceof CommandEvent) {
            CommandEvent commandEvent = (CommandEvent) event;
            // Only handle not consumed events to avoid loop
            if (!commandEvent.isConsumed() && commandRegistry.executeCommand(commandEvent.getDescriptor())) {
                // Marked consumed only when the registry actually executed the command.
                commandEvent.setConsumed(true);
            }
        }
        if (event instanceof WorkContextEvent) {
            WorkContextEvent contextEvent = (WorkContextEvent) event;
            workContext.setRoot(contextEvent.getRoot());
            workContext.setPath(contextEvent.getPath());
        }
    }

    /**
     * Publish a command event.
     *
     * @param descriptor the command descriptor
     */
    public void publishCommand(CommandDescriptor descriptor) {
        // A null descriptor publishes nothing.
        if (descriptor != null) {
            this.publishEvent(new CommandEvent(this, descriptor));
        }
    }

    /**
     * Checks if is online.
     *
     * @return true, if is online
     */
    public boolean isOnline() {
        return getConnectionState().isOnline();
    }

    /**
     * Gets the connection state.
     *
     * @return the connection state
     */
    public ConnectionState getConnectionState() {
        RemoteService remoteService = getBean(RemoteService.class);
        return remoteService.getConnectionState();
    }

    /**
     * Gets the current logged in user.
     *
     * @return the current user
     */
    public User getCurrentUser() {
        RemoteService remoteService = getBean(RemoteService.class);
        return remoteService.getConnectionState().getUser();
    }

    /**
     * Handles the given exception.
     *
     * @param e the exception to handle
     */
    public void handleException(Throwable e) {
        ExceptionHandlerRegistry registry = getBean(ExceptionHandlerRegistry.class);
        ExceptionHandler handler = registry.getRootExceptionHandler();
        // The exception is reported against the calling thread.
        handler.uncaughtException(Thread.currentThread(), e);
    }

    /**
     * Gets the main application window.
     *
     * @return the main window
     */
    public Window getMainWindow() {
        return getWindowRegistry().getMainWindow();
    }

    /**
     * Gets the currently active window.
     *
     * @return the active window
     */
    public Window getActiveWindow() {
        return getWindowRegistry().getActiveWindow();
    }

    /**
     * Gets the window registry.
     *
     * @return the window registry
     */
    public WindowRegistry getWindowRegistry() {
        if (windowRegistry == null) {
            windowRegistry = getBean(WindowRegistry.class);
        }
        return windowRegistry;
    }

    /**
     * Gets the OS file view.
     *
     * @return the OS file view
     */
    public FileView getFileView() {
        if (fileView == null) {
            fileView = createFileView();
        }
        return fileView;
    }

    /**
     * Creates the OS file view.
     *
     * @return the created file view
     */
    protected FileView createFileView() {
        FileView view = new FileView(getResourceMap());
        // Whether native system icons are used depends on a setting read when the view is created.
        view.setUseSystemIcons(getSetting("setting.application.system.native.icons.enabled").isTrue());
        return view;
    }

    /**
     * Gets the work context.
     *
     * @return the work context
     */
    public WorkContext getWorkContext() {
        return workContext;
    }

}
