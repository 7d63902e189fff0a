/*
 * Runs the milton Simpleton HTTP server bound to the "localhost" address, so the WebDAV endpoint
 * listens on the loopback interface only. Bind failures become unchecked exceptions at startup.
 * Shutdown closes the inherited dispatch stage before delegating to the base stop.
 */
package at.faw.alfresco.ezuno.integration.dav;

import io.milton.http.HttpManager;
import io.milton.http.http11.Http11ResponseHandler;
import io.milton.simpleton.SimpletonServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.simpleframework.transport.connect.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalServer extends SimpletonServer {
	private static final Logger logger = LoggerFactory.getLogger(LocalServer.class);

	public LocalServer(HttpManager httpManager, Http11ResponseHandler responseHandler, int capacity, int numThreads) {
		super(httpManager, responseHandler, capacity, numThreads);
	}

	@Override
	protected void initHttp(Connection connection, int port) {
		// Binding to "localhost" rather than a wildcard address keeps remote hosts from
		// connecting.
		SocketAddress address = new InetSocketAddress("localhost", port);
		try {
			connection.connect(address);
		} catch( BindException ex ) {
			throw new RuntimeException("Couldnt bind to port: " + port);
		} catch( Exception ex ) {
			throw new RuntimeException("Couldnt start connection", ex);
		}
		logger.info("Simpleton server is now running on: " + address);
	}

	/**
	 * Closes the dispatch stage before stopping the server
	 */
	@Override
	public void stop() {
		try {
			dispatchStage.close();
		} catch( IOException ex ) {
			logger.error("exception closing dispatchStage", ex);
		}
		super.stop();
	}

}
