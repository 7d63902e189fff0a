package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.support.ApplicationSettings;
import at.faw.alfresco.ezuno.common.filter.LowercasePatternFilter;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.integration.AbstractDrive;
import at.faw.alfresco.ezuno.integration.dav.impl.AutoRunResourceFactoryExtension;
import at.faw.alfresco.ezuno.integration.dav.impl.LocalAuthHandler;
import at.faw.alfresco.ezuno.integration.dav.impl.LocalAuthenticationService;
import at.faw.alfresco.ezuno.integration.dav.impl.LocalHandlerHelper;
import at.faw.alfresco.ezuno.integration.dav.impl.LocalHttp11ResponseHandler;
import at.faw.alfresco.ezuno.integration.dav.mount.MacMounter;
import at.faw.alfresco.ezuno.integration.dav.mount.Mounter;
import at.faw.alfresco.ezuno.integration.dav.mount.WindowsMounter;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.support.Platform;

import io.milton.cache.LocalCacheManager;
import io.milton.config.HttpManagerBuilder;
import io.milton.ent.config.HttpManagerBuilderEnt;
import io.milton.http.AuthenticationHandler;
import io.milton.http.AuthenticationService;
import io.milton.http.HttpManager;
import io.milton.http.LockManager;
import io.milton.http.SecurityManager;
import io.milton.http.fs.SimpleLockManager;
import io.milton.http.http11.DefaultETagGenerator;
import io.milton.http.http11.Http11ResponseHandler;
import io.milton.http.http11.SimpleContentGenerator;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local WebDAV drive: a milton server on localhost serving the mapped repository folders,
 * mounted as the volume of setting.interface.dav.volume (a drive letter on Windows, a mount
 * folder on Mac OS X, nothing elsewhere).
 */
public class DavDrive extends AbstractDrive {
	private static final Logger logger = LoggerFactory.getLogger(DavDrive.class);

	/**
	 * Temporary paths, kept in local files instead of the repository: the saving folders of Mac
	 * OS X at the root ("(A Document Being Saved By ...)", also as "._" and "." files) and the
	 * owner files of Office ("~$name.docx") anywhere. Names of save shuffles (".tmp", "~", dot
	 * files ...) are temporary by the factory's shuffle filter besides.
	 */
	public static final String TEMP_PATH_PATTERN = "/\\(.*\\)|/\\._\\(.*\\)|/\\.|^\\.|^\\(.*\\)|.*/~\\$[^/]*";

	private RemoteService remoteService;
	private Settings settings;
	private SecurityManager securityManager;
	private LockManager lockManager = new SimpleLockManager(new LocalCacheManager());
	private boolean enabled;
	private int port = 8080;
	private String user = "ezuno";
	private String label;
	private long maxCacheSeconds = 10;
	private Long maxAgeSeconds;
	private int capacity = 100;
	private int numThreads = 10;
	private LocalServer server;
	private Mounter mounter = Mounter.NOMOUNT;
	private boolean available;

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	public RemoteService getRemoteService() {
		return remoteService;
	}

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	protected Settings getSettings() {
		return settings;
	}

	@Required
	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public SecurityManager getSecurityManager() {
		return securityManager;
	}

	public void setLockManager(LockManager lockManager) {
		this.lockManager = lockManager;
	}

	public LockManager getLockManager() {
		return lockManager;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @param user the user every request runs as
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	/**
	 * @param label the label of the mounted drive on Windows, the volume if null
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setMaxCacheSeconds(long maxCacheSeconds) {
		this.maxCacheSeconds = maxCacheSeconds;
	}

	public void setMaxAgeSeconds(Long maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}

	/**
	 * @return the volume to mount the drive as, or null
	 */
	protected String getVolume() {
		return StringUtils.trimToNull(getSettings().getSetting(ApplicationSettings.INTERFACE_DAV_VOLUME).getValue());
	}

	protected String getUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	protected RemoteResourceFactory createResourceFactory() {
		RemoteResourceFactory factory = new RemoteResourceFactory(this, maxCacheSeconds, maxAgeSeconds);
		factory.setTempPathFilter(new LowercasePatternFilter(TEMP_PATH_PATTERN));
		List<ResourceFactoryExtension> extensions = new ArrayList<>();
		extensions.add(new AutoRunResourceFactoryExtension(factory));
		factory.getExtensions().setExtensions(extensions);
		return factory;
	}

	protected HttpManagerBuilder createBuilder(RemoteResourceFactory factory) {
		List<AuthenticationHandler> handlers = Collections.singletonList(new LocalAuthHandler(getUser()));
		AuthenticationService authenticationService = new LocalAuthenticationService(handlers);
		HttpManagerBuilder builder = new HttpManagerBuilderEnt();
		builder.setMainResourceFactory(factory);
		builder.setAuthenticationHandlers(handlers);
		builder.setAuthenticationService(authenticationService);
		builder.setHandlerHelper(new LocalHandlerHelper(authenticationService));
		builder.setHttp11ResponseHandler(new LocalHttp11ResponseHandler(authenticationService, new DefaultETagGenerator(),
				new SimpleContentGenerator()));
		builder.setSecurityManager(getSecurityManager());
		return builder;
	}

	protected Mounter createMounter() {
		String volume = getVolume();
		if (volume == null) {
			return Mounter.NOMOUNT;
		}
		if (Platform.isWindows()) {
			return new WindowsMounter(getUrl(), volume, StringUtils.defaultIfBlank(getLabel(), volume));
		}
		if (Platform.isMacOSX()) {
			return new MacMounter(getUrl(), volume);
		}
		return Mounter.NOMOUNT;
	}

	/**
	 * Starts the server on localhost and mounts it when enabled. A failure is logged and leaves
	 * the drive unavailable.
	 */
	@Override
	public synchronized void start() {
		if (!isEnabled() || available) {
			return;
		}
		try {
			HttpManagerBuilder builder = createBuilder(createResourceFactory());
			HttpManager manager = builder.buildHttpManager();
			Http11ResponseHandler responseHandler = builder.getHttp11ResponseHandler();
			server = new LocalServer(manager, responseHandler, capacity, numThreads);
			server.setHttpPort(getPort());
			server.start();
			available = true;
			logger.info("WebDAV drive started at {}", getUrl());
			mounter = createMounter();
			mounter.mount();
		} catch (Exception e) {
			logger.error("Error starting WebDAV drive on port " + getPort(), e);
			stop();
		}
	}

	@Override
	public synchronized void stop() {
		mounter.unmount();
		mounter = Mounter.NOMOUNT;
		available = false;
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				logger.error("Error stopping WebDAV drive", e);
			}
			server = null;
		}
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Opens the element at the repository path in the mounted volume.
	 */
	@Override
	public void show(ObjectPath path) {
		ObjectPath link = link(path);
		File file = link == null ? null : mounter.resolve(link);
		if (file == null) {
			logger.warn("Path {} is not in the mounted drive", path);
			return;
		}
		try {
			Desktop.getDesktop().open(file);
		} catch (Exception e) {
			logger.error("Error showing " + file, e);
		}
	}

	/**
	 * The drive path of a repository path: the name of the mapped folder holding it (the deepest
	 * one) followed by the rest of the path, e.g. /Sites/a/documentLibrary/x mapped as "A" gives
	 * /A/x.
	 */
	@Override
	public ObjectPath link(ObjectPath path) {
		if (path == null) {
			return null;
		}
		String name = null;
		ObjectPath root = null;
		for (Map.Entry<String, ObjectPath> entry : getMapping().getAll().entrySet()) {
			ObjectPath mapped = entry.getValue();
			if (mapped.isRootOf(path) && (root == null || mapped.getSegmentCount() > root.getSegmentCount())) {
				name = entry.getKey();
				root = mapped;
			}
		}
		if (name == null) {
			return null;
		}
		String[] segments = path.getSegments();
		List<String> result = new ArrayList<>();
		result.add(name);
		for (int i = root.getSegmentCount(); i < segments.length; i++) {
			result.add(segments[i]);
		}
		return new ObjectPath(StringUtils.join(result, ObjectPath.DEFAULT_SEPARATOR));
	}

}
