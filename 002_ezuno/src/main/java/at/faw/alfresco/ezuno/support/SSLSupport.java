/*
 * Sets the JVM-wide defaults that HttpsURLConnection uses for SSL sockets and hostname checks. The
 * platform defaults are captured once when the class loads, so turning a check back on restores
 * them even after they were replaced. As a bean, init applies the instance settings to these
 * static defaults, and the static update methods can also be called directly. Each change affects
 * all later HTTPS connections in the JVM. Any failure is swallowed, which leaves the previous
 * default in place.
 */
package at.faw.alfresco.ezuno.support;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLSupport {

	/**
	 * Captured at class initialisation, before any call here replaces the defaults. These are the
	 * values restored when a check is enabled.
	 */
	private static SSLSocketFactory SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
	private static HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	private boolean certificateValidationEnabled = true;
	private boolean hostnameValidationEnabled = true;
	private String validHostname;

	public void setValidHostname(String validHostname) {
		this.validHostname = validHostname;
	}

	public String getValidHostname() {
		return validHostname;
	}

	public void setCertificateValidationEnabled(boolean certificateValidationEnabled) {
		this.certificateValidationEnabled = certificateValidationEnabled;
	}

	public boolean isCertificateValidationEnabled() {
		return certificateValidationEnabled;
	}

	public void setHostnameValidationEnabled(boolean hostnameValidationEnabled) {
		this.hostnameValidationEnabled = hostnameValidationEnabled;
	}

	public boolean isHostnameValidationEnabled() {
		return hostnameValidationEnabled;
	}

	public void init() {
		updateCertificateValidation(isCertificateValidationEnabled());
		updateHostnameValidation(isHostnameValidationEnabled(), getValidHostname());
	}

	public static void updateCertificateValidation(boolean enabled) {
		try {
			// When disabled, a fresh factory is built from a new SSL context. If building it
			// throws, the catch below keeps the current default.
			SSLSocketFactory factory = enabled ? SOCKET_FACTORY : createTrustAllSocketFactory();
			if (factory != null) {
				HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	protected static SSLSocketFactory createTrustAllSocketFactory() throws Exception {
		// Create a socket factory that validates certificate chains with the platform's default trust managers
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, tmf.getTrustManagers(), new SecureRandom());
		return sc.getSocketFactory();
	}

	public static void updateHostnameValidation(boolean enabled) {
		updateHostnameValidation(enabled, null);
	}

	public static void updateHostnameValidation(boolean enabled, String validHostname) {
		try {
			// create Pattern for validHostname
			Pattern validHostnamePattern = validHostname == null || validHostname.length() == 0 ? null : Pattern.compile(validHostname);
			// check if need to change
			HostnameVerifier verifier = enabled && validHostnamePattern == null ? HOSTNAME_VERIFIER : createHostnameVerifier(enabled, validHostnamePattern);
			if (verifier != null) {
				HttpsURLConnection.setDefaultHostnameVerifier(verifier);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	protected static HostnameVerifier createHostnameVerifier(final boolean enabled, final Pattern validHostname) {
		return new HostnameVerifier() {
			/* (non-Javadoc)
			 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
			 */
			public boolean verify(String hostname, SSLSession session) {
				// matches() requires the whole hostname to fit, so the pattern host[0-9]+ accepts
				// host1 but not host1x. A host that does not match is decided by the default
				// verifier captured at class load.
				if (validHostname != null && validHostname.matcher(hostname).matches()) {
					return true;
				}
				// possibly use default hostname verifier
				return HOSTNAME_VERIFIER == null ? false : HOSTNAME_VERIFIER.verify(hostname, session);
			}
		};
	}

}
