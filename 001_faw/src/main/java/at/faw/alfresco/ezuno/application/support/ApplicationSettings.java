/*
 * Holds the string keys under which settings are named, grouped by the segment after the common
 * "setting." prefix: config, server, repository, security, authentication, jms, application,
 * interface, license and geo. The interface only supplies names; nothing here reads, stores or
 * validates a value, so the type and range of each setting is decided by the code that looks the
 * key up. Because every field is a compile-time String constant, classes that use one get the
 * literal copied in at compile time, so changing a value means recompiling those classes too.
 */
package at.faw.alfresco.ezuno.application.support;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers add nothing; any class that implements this interface can use the keys without
 * qualification.
 */
public interface ApplicationSettings {
    /**
     * The values are matched as exact, case-sensitive strings, so a key must be spelled exactly as
     * written here, including the dots.
     */
    public static final String CONFIG_FILE = "setting.config.file";
    public static final String CONFIG_TIME = "setting.config.time";
    public static final String CONFIG_RESTART = "setting.config.restart";


    /**
     * CONFIG_STATE and APPLICATION_STATE, declared further down, are two different keys that both
     * end in ".state"; they cannot stand in for each other.
     */
    public static final String CONFIG_TYPE = "setting.config.type";
    public static final String CONFIG_TITLE = "setting.config.title";
    public static final String CONFIG_VERSION = "setting.config.version";
    public static final String CONFIG_STATE = "setting.config.state";

    /**
     * SERVER_URL, SHARE_URL and REPOSITORY_URL are three separate keys, so each one must be
     * supplied or looked up on its own.
     */
    public static final String SERVER_URL = "setting.server.url";
    public static final String SHARE_URL = "setting.share.url";
    public static final String REPOSITORY_URL = "setting.repository.url";
    public static final String REPOSITORY_CONFIG_PATH = "setting.repository.config.path";
    /**
     * The keys under setting.repository.cmis share one prefix, so they can be found together by
     * that prefix.
     */
    public static final String REPOSITORY_CMIS_URL = "setting.repository.cmis.url";
    public static final String REPOSITORY_CMIS_BINDING_TYPE = "setting.repository.cmis.binding.type";
    /**
     * The value's last segments are "cmis.repository.id", not the "cmis.id" the field name
     * suggests, so searching for this key by its field name alone will not find the string.
     */
    public static final String REPOSITORY_CMIS_ID = "setting.repository.cmis.repository.id";

    /**
     * This is the only key in the setting.security group.
     */
    public static final String SECURITY_CERTIFICATE_VALIDATION_ENABLED = "setting.security.certificate.validation.enabled";

    /**
     * The authentication keys are names only; no user name, password or ticket is held here.
     */
    public static final String AUTHENTICATION_USER = "setting.authentication.user";
    public static final String AUTHENTICATION_PASSWORD = "setting.authentication.password";
    public static final String AUTHENTICATION_NEGOTIATE_SPN = "setting.authentication.negotiate.spn";
    public static final String AUTHENTICATION_REMEMBER = "setting.authentication.remember";
    public static final String AUTHENTICATION_TICKET = "setting.authentication.ticket";
    public static final String AUTHENTICATION_TICKET_URL = "setting.authentication.ticket.url";
    public static final String AUTHENTICATION_TICKET_REFRESH_PERIOD = "setting.authentication.ticket.refresh.period";
    /**
     * The three REMOTE_LOGIN keys that follow share the prefix setting.authentication.remote.login
     * and differ only in their last segment.
     */
    public static final String AUTHENTICATION_SYSTEM_LOGIN_ENABLED = "setting.authentication.system.login.enabled";
    public static final String AUTHENTICATION_REMOTE_LOGIN_ENABLED = "setting.authentication.remote.login.enabled";
    public static final String AUTHENTICATION_REMOTE_LOGIN_URL = "setting.authentication.remote.login.url";
    public static final String AUTHENTICATION_REMOTE_LOGIN_ENFORCED = "setting.authentication.remote.login.enforced";
    public static final String AUTHENTICATION_REMOTE_LOGIN_DESCRIPTION = "setting.authentication.remote.login.description";

    /**
     * The setting.jms group contains two keys, one for the broker URL and one for the topic.
     */
    public static final String JMS_BROKER_URL = "setting.jms.broker.url";
    public static final String JMS_TOPIC = "setting.jms.topic";

    /**
     * The keys under setting.application.system continue through the quickcheckout, quickedit,
     * activities, connect and native icons keys below; they all share that prefix.
     */
    public static final String APPLICATION_SYSTEM_THEME = "setting.application.system.theme";
    public static final String APPLICATION_SYSTEM_LOCALE = "setting.application.system.locale";
    public static final String APPLICATION_SYSTEM_DEBUG = "setting.application.system.debug";
    public static final String APPLICATION_SYSTEM_TEMP_FOLDER = "setting.application.system.temp.folder";
    public static final String APPLICATION_SYSTEM_ADMIN_PASSWORD = "setting.application.system.admin.password";
    public static final String APPLICATION_SYSTEM_ADMIN_EXIT_APPROVE = "setting.application.system.admin.exit.approve";

    /**
     * The quickcheckout and quickedit filename-pattern keys are separate, so the two patterns are
     * looked up independently.
     */
    public static final String APPLICATION_SYSTEM_QUICKCHECKOUT_STORE_FOLDER = "setting.application.system.quickcheckout.store.folder";
    public static final String APPLICATION_SYSTEM_QUICKCHECKOUT_CACHE_FOLDER = "setting.application.system.quickcheckout.cache.folder";
    public static final String APPLICATION_SYSTEM_QUICKCHECKOUT_HANDLER_NOTIFY = "setting.application.system.quickcheckout.handler.notify";
    public static final String APPLICATION_SYSTEM_QUICKCHECKOUT_STORE_FILENAME_PATTERN = "setting.application.system.quickcheckout.store.filename.pattern";
    public static final String APPLICATION_SYSTEM_QUICKEDIT_STORE_FILENAME_PATTERN = "setting.application.system.quickedit.store.filename.pattern";

    public static final String APPLICATION_SYSTEM_ACTIVITIES = "setting.application.system.activities";
    public static final String APPLICATION_SYSTEM_CONNECT_PERIOD = "setting.application.system.connect.period";
    public static final String APPLICATION_SYSTEM_NATIVE_ICONS_ENABLED = "setting.application.system.native.icons.enabled";

    /**
     * Some last segments here use camelCase ("hideIfIconified", "alwaysOnTop"), unlike the dotted
     * lower-case segments elsewhere; because matching is exact, the capitals must be kept.
     */
    public static final String APPLICATION_WINDOW_HIDE_IF_ICONIFIED = "setting.application.window.hideIfIconified";
    public static final String APPLICATION_WINDOW_ALWAYS_ON_TOP = "setting.application.window.alwaysOnTop";
    public static final String APPLICATION_WINDOW_MULTI = "setting.application.window.multi";
    /**
     * APPLICATION_WINDOW_MULTI is a prefix of APPLICATION_WINDOW_MULTI_START's value, so code that
     * matches keys by prefix rather than by equality will see both.
     */
    public static final String APPLICATION_WINDOW_MULTI_START = "setting.application.window.multi.start";
    public static final String APPLICATION_WINDOW_STATE = "setting.application.window.state";

    /**
     * Each association kind (file extension, URL protocol) has one key for a default and one
     * plural key for the full set.
     */
    public static final String APPLICATION_ASSOCIATION_FILE_EXTENSION_DEFAULT = "setting.application.association.file.extension.default";
    public static final String APPLICATION_ASSOCIATION_FILE_EXTENSIONS = "setting.application.association.file.extensions";
    public static final String APPLICATION_ASSOCIATION_URL_PROTOCOL_DEFAULT = "setting.application.association.url.protocol.default";
    public static final String APPLICATION_ASSOCIATION_URL_PROTOCOL_FALLBACK_COMMAND = "setting.application.association.url.protocol.fallback.command";
    public static final String APPLICATION_ASSOCIATION_URL_PROTOCOLS = "setting.application.association.url.protocols";

    /**
     * The page keys are grouped by page name (inbox, search, repositoryexplorer, preferences); the
     * inbox group also uses a camelCase segment ("autoOpen").
     */
    public static final String APPLICATION_PAGE_INBOX_VISIBLE = "setting.application.page.inbox.visible";
    public static final String APPLICATION_PAGE_INBOX_AUTOOPEN = "setting.application.page.inbox.autoOpen";
    public static final String APPLICATION_PAGE_INBOX_VIEWER_ENABLED = "setting.application.page.inbox.viewer.enabled";

    public static final String APPLICATION_PAGE_SEARCH_TEMPLATE = "setting.application.page.search.template";
    public static final String APPLICATION_PAGE_SEARCH_VIEWER_ENABLED = "setting.application.page.search.viewer.enabled";
    public static final String APPLICATION_PAGE_SEARCH_VIEWER_LOCATION = "setting.application.page.search.viewer.location";
    public static final String APPLICATION_PAGE_SEARCH_VIEW_PROPERTIES = "setting.application.page.search.view.properties";

    /**
     * The repositoryexplorer keys all share the prefix
     * setting.application.page.repositoryexplorer.
     */
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_OPEN_OPTIONS = "setting.application.page.repositoryexplorer.open.options";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_OPEN_FOLDER_OPTION = "setting.application.page.repositoryexplorer.open.folder.option";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_ACTIONS = "setting.application.page.repositoryexplorer.actions";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_LOCAL_MOUNTPOINT = "setting.application.page.repositoryexplorer.local.mountpoint";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_LOCAL_MOUNTPOINT_ROOT = "setting.application.page.repositoryexplorer.local.mountpoint.root";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_NODE_ROOT = "setting.application.page.repositoryexplorer.node.root";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_VIEW_PROPERTIES = "setting.application.page.repositoryexplorer.view.properties";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_VIEWER_ENABLED = "setting.application.page.repositoryexplorer.viewer.enabled";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_VIEWER_LOCATION = "setting.application.page.repositoryexplorer.viewer.location";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_NAVIGATOR_GROUP_VISIBLE = "setting.application.page.repositoryexplorer.navigator.group.visible";
    public static final String APPLICATION_PAGE_REPOSITORYEXPLORER_NAVIGATOR_NODES_EXPANDABLE = "setting.application.page.repositoryexplorer.navigator.nodes.expandable";

    /**
     * The value "setting.application.state" is a prefix of every other setting.application key's
     * value, so matching it by prefix would also catch all of them.
     */
    public static final String APPLICATION_STATE = "setting.application.state";

    public static final String APPLICATION_PAGE_PREFERENCES_VISIBLE = "setting.application.page.preferences.visible";

    /**
     * The value "setting.application.features.quickcheckout" is a prefix of QUICKCHECKOUT_FOLDER's
     * value, which matters for prefix matching in the same way.
     */
    public static final String APPLICATION_FEATURES_TEAM = "setting.application.features.team";
    public static final String APPLICATION_FEATURES_LINKING = "setting.application.features.linking";
    public static final String APPLICATION_FEATURES_MULTIFILING = "setting.application.features.multifiling";

    public static final String APPLICATION_FEATURES_QUICKCHECKOUT = "setting.application.features.quickcheckout";
    public static final String APPLICATION_FEATURES_QUICKCHECKOUT_FOLDER = "setting.application.features.quickcheckout.folder";
    public static final String APPLICATION_FEATURES_QUICKEDIT = "setting.application.features.quickedit";

    /**
     * The setting.interface group has two keys.
     */
    public static final String INTERFACE_DRIVE_PATHS = "setting.interface.drive.paths";
    public static final String INTERFACE_DAV_VOLUME = "setting.interface.dav.volume";

    /**
     * The license keys mix dotted segments with camelCase ones ("freeUsers", "productId",
     * "userGroup", "publicKey"), which must be matched exactly.
     */
    public static final String LICENSE_VALIDATION = "setting.license.validation";
    public static final String LICENSE_FREE_USERS = "setting.license.freeUsers";
    public static final String LICENSE_FILE = "setting.license.file";
    public static final String LICENSE_PRODUCT_ID = "setting.license.productId";
    public static final String LICENSE_USER_GROUP = "setting.license.userGroup";
    public static final String LICENSE_PUBLIC_KEY = "setting.license.publicKey";
    public static final String LICENSE_ACTIVATION_ACTIVE_PATH = "setting.license.activation.active.path";
    public static final String LICENSE_ACTIVATION_REQUEST_PATH = "setting.license.activation.request.path";

    /**
     * The remote and local template paths use separate keys.
     */
    public static final String APPLICATION_TEMPLATE_CREATE_REMOTE_PATH = "setting.application.template.create.remote.path";
    public static final String APPLICATION_TEMPLATE_CREATE_LOCAL_PATH = "setting.application.template.create.local.path";

    public static final String APPLICATION_PLUGIN_REMOTE_PATH = "setting.application.plugin.remote.path";

    /**
     * The three geo provider keys differ only in their last segment (id, key, mode).
     */
    public static final String GEO_PROVIDER_ID = "setting.geo.provider.id";
    public static final String GEO_PROVIDER_KEY = "setting.geo.provider.key";
    public static final String GEO_PROVIDER_MODE = "setting.geo.provider.mode";
}
