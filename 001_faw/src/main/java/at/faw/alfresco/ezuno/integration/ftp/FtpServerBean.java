/*
 * Runs an embedded Apache FtpServer on localhost whose files come from the remote service, and
 * presents it as a Drive. getFactory builds the server configuration once: a listener on localhost
 * at the set port, an allow filter for local addresses, a passive port range, a
 * RemoteFileSystemFactory over this drive, and a RemoteUserManager over the remote service. start
 * does something only when the bean is enabled. show and link are not supported.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.integration.AbstractDrive;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ipfilter.IpFilterType;
import org.apache.ftpserver.ipfilter.RemoteIpFilter;
import org.apache.ftpserver.ipfilter.SessionFilter;
import org.apache.ftpserver.listener.ListenerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpServerBean extends AbstractDrive implements FtpDrive {
	private static final Logger logger = LoggerFactory.getLogger(FtpServerBean.class);
	private FtpServer server;
	private FtpServerFactory factory;
	private RemoteService remoteService;
	/**
	 * Defaults to false, so start does nothing until this is set to true.
	 */
	private boolean enabled;
	/**
	 * Defaults to 21. It must be set before the first start, because the cached factory keeps the
	 * listener built with the port it had then.
	 */
	private int port;

	public FtpServerBean() {
		port = 21;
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

	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	@Override
	public RemoteService getRemoteService() {
		return remoteService;
	}

	protected SessionFilter getSessionFilter() throws IOException {
		// ALLOW type: only the listed addresses may open sessions. These are IPv4 and IPv6
		// loopback, the name localhost, and the address of the local host.
		RemoteIpFilter filter = new RemoteIpFilter(IpFilterType.ALLOW);
		filter.add("127.0.0.1"); // ipv4
		filter.add("localhost");
		filter.add("::1");
		// InetAddress.getLocalHost throws UnknownHostException, which is an IOException, if the
		// host name can't be resolved; start logs it.
		filter.add(InetAddress.getLocalHost().getHostAddress());
		return filter;
	}

	protected DataConnectionConfiguration getConnection() {
		DataConnectionConfigurationFactory factory = new DataConnectionConfigurationFactory();
		// Passive data connections are offered only on ports from this range.
		factory.setPassivePorts("60850-60950");

		return factory.createDataConnectionConfiguration();
	}

	protected FtpServerFactory getFactory() throws IOException {
		// Built on the first call and cached; later changes to the port or the remote service do
		// not reach the configuration.
		if (factory == null) {
			factory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setServerAddress("localhost");
			listenerFactory.setPort(getPort());
			listenerFactory.setSessionFilter(getSessionFilter());
			listenerFactory.setDataConnectionConfiguration(getConnection());

			factory.addListener("default", listenerFactory.createListener());
			factory.setFileSystem(new RemoteFileSystemFactory(this));
			// The user manager gets the remoteService value present at build time, so
			// setRemoteService must be called before the first start.
			factory.setUserManager(new RemoteUserManager(remoteService));
		}
		return factory;
	}

	protected FtpServer createServer() throws IOException {
		return getFactory().createServer();
	}

	@Override
	public void start() {
		if (isEnabled()) {
			try {
				// Each start creates a new server from the cached factory. Errors are only logged,
				// so callers learn about a failure through isAvailable.
				server = createServer();
				server.start();
			} catch (Exception e) {
				logger.error("Error starting FTP server", e);
			}
		}
	}

	@Override
	public void stop() {
		// Does nothing if the server was never created or is already stopped.
		if (server != null && !server.isStopped()) {
			try {
				server.stop();
			} catch (Exception e) {
				logger.error("Error stopping FTP server", e);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// True only while a started server has not been stopped.
		return server != null && !server.isStopped();
	}

	@Override
	public void show(ObjectPath path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectPath link(ObjectPath path) {
		throw new UnsupportedOperationException();
	}

}
