/*
 * Builds mailto: URLs from a map of query parameters. The named setters and setHeader all write
 * into the same map, and getUrl walks it, URL-encoding each value with the configured charset and
 * joining the pairs as ?key=value&key=value after the scheme. Nothing is placed in the address
 * part: the recipient goes in as the to parameter like any other.
 */
package at.faw.alfresco.ezuno.model.mail;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * Helps constructing mailto: urls.
 */
public class MailToUrl {
    private static final Logger logger = LoggerFactory.getLogger(MailToUrl.class);

    public static final String MAILTO_SCHEME="mailto:";
    public static final String TO = "to";
    public static final String BODY = "body";
    public static final String CC = "cc";
    public static final String SUBJECT = "subject";
    /**
     * Keyed by parameter name, so setting a key again replaces its value. A HashMap gives no
     * defined order, so the parameters in the URL need not appear in the order they were set.
     */
    private HashMap<String, String> headers;
    /**
     * Charset name passed to UriUtils; a name it cannot use makes encode and decode log the error
     * and return null.
     */
    private String encoding = "UTF-8";

    /**
     * Case-sensitive prefix check; null is never reported as a mailto URL.
     */
    public static boolean isMailTo(String url) {
        if(url != null && url.startsWith(MAILTO_SCHEME)) {
            return true;
        }
        return false;
    }

    public MailToUrl() {
        headers = new HashMap<String, String>();
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getTo() {
        return headers.get(TO);
    }

    public void setTo(String to) {
        headers.put(TO, to);
    }

    public String getCc() {
        return headers.get(CC);
    }

    public void setCc(String cc) {
        headers.put(CC, cc);
    }

    public String getSubject() {
        return headers.get(SUBJECT);
    }

    public void setSubject(String subject) {
        headers.put(SUBJECT, subject);
    }

    public String getBody() {
        return headers.get(BODY);
    }

    public void setBody(String body) {
        headers.put(BODY, body);
    }

    // generic headers
    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * Returns the live map, so changes made through it show up in later getUrl results.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return getUrl();
    }

    /**
     * index counts the parameters handled so far, so the first one gets '?' and the rest get '&'.
     * For example, with only subject "Hi there" set the result is "mailto:?subject=Hi%20there";
     * with no headers it is just "mailto:".
     */
    public String getUrl() {
        StringBuilder url = new StringBuilder(MAILTO_SCHEME);
        int index = 0;
        for(Map.Entry<String, String> header : headers.entrySet()) {
            index = addParameter(url, index, header.getKey(), header.getValue());
        }
        return url.toString();
    }

    /**
     * Only the value is encoded; the key is appended verbatim.
     */
    protected int addParameter(StringBuilder url, int index, String key, String value) {
        if(key != null) {
            // seperator - & if we have a parameter already
            url.append((index > 0) ? "&" : "?");
            url.append(key);
            url.append("=");
            url.append(encode(value));
        }
        return index + 1;
    }

    /**
     * Errors are logged and turned into a null return instead of propagating to the caller.
     */
    protected String encode(String value) {
        try {
            return UriUtils.encodeQueryParam(value, getEncoding());
        } catch (Exception e) {
            logger.error("Error URL encoding value", e);
        }
        return null;
    }

    protected String decode(String value) {
        try {
            return UriUtils.decode(value, getEncoding());
        } catch (Exception e) {
            logger.error("Error URL encoding value", e);
        }
        return null;
    }
}
