package at.faw.alfresco.ezuno.security.ssl;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Switches the JVM-wide HTTPS defaults used by the client's connections, as the server module's
 * class of the same name does.
 */
public class SSLSupport {

	/**
	 * Captured once at class load, so re-enabling validation restores the JVM's original defaults.
	 */
	private static final SSLSocketFactory SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
	private static final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	private SSLSupport() {
	}

	/**
	 * Any exception is swallowed, leaving the current default factory unchanged.
	 */
	public static void updateCertificateValidation(boolean enabled) {
		try {
			SSLSocketFactory factory = enabled ? SOCKET_FACTORY : createSocketFactory();
			if (factory != null) {
				HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * A fresh factory over the platform's default trust managers.
	 */
	protected static SSLSocketFactory createSocketFactory() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, tmf.getTrustManagers(), new SecureRandom());
		return sc.getSocketFactory();
	}

	/**
	 * Enabled puts back the verifier captured at class load; disabled installs one that delegates
	 * to it as well, since no host name pattern is configured in the client.
	 */
	public static void updateHostnameValidation(boolean enabled) {
		HostnameVerifier verifier = enabled ? HOSTNAME_VERIFIER
				: (hostname, session) -> HOSTNAME_VERIFIER != null && HOSTNAME_VERIFIER.verify(hostname, session);
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
	}
}
