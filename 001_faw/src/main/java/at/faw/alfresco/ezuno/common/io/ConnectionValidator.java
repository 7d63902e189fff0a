package at.faw.alfresco.ezuno.common.io;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConnectionValidator implements functionality to check that a particular url is reachable and delivers content. See
 * {@link #validate()} for reference.
 */
public class ConnectionValidator {

    private final static Logger logger = LoggerFactory.getLogger(ConnectionValidator.class);

    /**
     * Determines the connection status for an indicated url
     */
    public enum Status {
        /**
         * Url is available and delivers content.
         */
        ONLINE,
        /**
         * Url is not available or unreachable or does not deliver content.
         */
        OFFLINE,
        /**
         * The current checking process is not finished yet.
         */
        PENDING,
        /**
         * No checking done yet.
         */
        UNDEFINED;

        public boolean isOnline() {
            return this == ONLINE;
        }

        public boolean isPending() {
            return this == PENDING;
        }
    }

    private URL url;

    private int connectTimeout;

    private int readTimeout;

    private String requestMethod;

    private Lock lock;


    /**
     * Returns the connect timeout in millis. @see {@link URLConnection#setConnectTimeout(int)}
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * The read timeout in millis. @see {@link URLConnection#setReadTimeout(int)}
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * HTTP request method for the check. Defaults to 'GET'. Only used for HTTP connections.
     */
    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * The url which should be checked.
     */
    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public ConnectionValidator(URL url) {
        this(url, "GET");
    }

    public ConnectionValidator(URL url, String requestMethod) {
        // Both timeouts default to 10 * 1000 = 10000 ms, which is 10 seconds. URLConnection treats
        // 0 as no timeout.
        this(url, requestMethod, 10 * 1000, 10 * 1000);
    }

    public ConnectionValidator(URL url, String requestMethod, int connectTimout, int readTimeout) {
        setUrl(url);
        setConnectTimeout(connectTimout);
        setReadTimeout(readTimeout);
        setRequestMethod(requestMethod);
        lock = new ReentrantLock();
    }

    /**
     * Validates the url specified for this validator instance.
     * @return the connection status, according to the result of this validation.
     */
    public Status validate() {
        // tryLock makes an overlapping call return PENDING at once instead of blocking behind a
        // slow check. The lock is reentrant, so a call made again from the same thread is not
        // treated as overlapping.
        if (lock.tryLock()) {
            try {
                return validate(this.getUrl()) ? Status.ONLINE : Status.OFFLINE;
            } finally {
                lock.unlock();
            }
        } else {
            String message = "A previous connection check is still running, you should reconfigure the interval or the " +
                    "timout settings.";
            logger.info(message);
            return Status.PENDING;
        }
    }

    /**
     * Any exception, including a connect or read timeout, gives false (OFFLINE) rather than
     * propagating.
     */
    protected boolean validate(java.net.URL url) {
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            connection.setConnectTimeout(getConnectTimeout());
            connection.setReadTimeout(getReadTimeout());

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpCon = (HttpURLConnection) connection;

                httpCon.setRequestMethod(getRequestMethod());
                int status = httpCon.getResponseCode();
                logger.debug("HTTP response status {} for URL {}", status, url);

                // Only 404, 503 and -1 count as unreachable. -1 means the response was not valid
                // HTTP. Every other status, including 500 or 401, counts as ONLINE.
                if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_UNAVAILABLE || status == -1) {
                    logger.debug("URL {} not reachable, with status {}", url, status);
                    return false;
                }
            } else {
                // Non-HTTP URLs have no status code, so a positive content length is taken as
                // proof of content. An unknown length (-1) counts as OFFLINE.
                long contentLength = connection.getContentLengthLong();
                if (contentLength <= 0) {
                    logger.debug("URL {} not reachable (missing content)", url);
                    return false;
                }
            }
            return true;

        } catch (Exception e) { //NOSONAR
            if (logger.isDebugEnabled()) {
                logger.debug("URL {} not reachable (Reason: {})", url, e.getMessage());
            }
        } finally {
            closeQuietly(connection);
        }
        return false;
    }

    private static void closeQuietly(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        } else if (connection != null) {
            try {
                connection.getInputStream().close();
            } catch (Exception e) { //NOSONAR
                // nothing open to release
            }
        }
    }
}
