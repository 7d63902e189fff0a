package at.faw.alfresco.ezuno.security;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * OpenCMIS authentication provider that works with repository tickets. With user and password
 * from the settings it logs in through the repository's REST login and sends the ticket it gets
 * (basic authentication as user {@value #TICKET_USER}, the ticket as password). When the user is
 * {@value #TICKET_USER}, the password setting already holds a ticket, which is used as it is.
 * <p>
 * Settings: setting.authentication.ticket (false sends user and password instead of the ticket;
 * missing or empty counts as true), setting.authentication.ticket.url (the login URL, absolute or
 * relative to setting.repository.url; default {@value #DEFAULT_LOGIN_PATH}),
 * setting.authentication.ticket.refresh.period (milliseconds after which a ticket obtained by
 * login is obtained again; 0 or less never).
 */
public class TicketAuthenticationProvider extends StandardAuthenticationProvider {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(TicketAuthenticationProvider.class);

    public static final String TICKET_USER = "ROLE_TICKET";
    public static final String DEFAULT_LOGIN_PATH = "/service/api/login";

    private transient Settings settings;
    private transient RestOperations restOperations = new RestTemplate();
    private transient ObjectMapper mapper = new ObjectMapper();

    private volatile String ticket;
    private volatile long ticketTime;

    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setRestOperations(RestOperations restOperations) {
        this.restOperations = restOperations;
    }

    /**
     * The current ticket: obtained on first use and again after the refresh period.
     */
    public synchronized String getTicket() {
        if (ticket == null || isRefreshDue()) {
            ticket = obtainTicket();
            ticketTime = System.currentTimeMillis();
        }
        return ticket;
    }

    /**
     * Forgets the ticket, so the next request logs in again (e.g. on disconnect or profile change).
     */
    public synchronized void reset() {
        ticket = null;
        ticketTime = 0;
    }

    protected boolean isRefreshDue() {
        // A given ticket cannot be renewed by login, so it is never refreshed.
        if (isTicketUser()) {
            return false;
        }
        long period = getRefreshPeriod();
        return period > 0 && System.currentTimeMillis() - ticketTime > period;
    }

    protected String obtainTicket() {
        if (isTicketUser()) {
            String given = StringUtils.trimToNull(getSettingValue("setting.authentication.password"));
            if (given == null) {
                throw new CmisUnauthorizedException("No ticket given for " + TICKET_USER);
            }
            return given;
        }
        return login(getSettingValue("setting.authentication.user"), getSettingValue("setting.authentication.password"));
    }

    /**
     * GET login URL with u and pw, answered with the ticket as JSON ({"data":{"ticket":..}}), XML
     * (&lt;ticket&gt;..&lt;/ticket&gt;) or plain text.
     */
    protected String login(String user, String password) {
        if (StringUtils.isBlank(user)) {
            throw new CmisUnauthorizedException("No user name given");
        }
        String url = UriComponentsBuilder.fromHttpUrl(getLoginUrl())
                .queryParam("u", "{u}").queryParam("pw", "{pw}").queryParam("format", "json")
                .build().toUriString();
        Map<String, String> vars = new HashMap<>();
        vars.put("u", user);
        vars.put("pw", StringUtils.defaultString(password));
        String response;
        try {
            response = restOperations.getForObject(url, String.class, vars);
        } catch (HttpClientErrorException e) {
            throw new CmisUnauthorizedException("Login failed for " + user + ": " + e.getStatusCode(), e);
        }
        String result = parseTicket(response);
        if (result == null) {
            throw new CmisUnauthorizedException("Login for " + user + " returned no ticket");
        }
        logger.debug("Obtained ticket for {}", user);
        return result;
    }

    protected String parseTicket(String response) {
        String body = StringUtils.trimToNull(response);
        if (body == null) {
            return null;
        }
        if (body.startsWith("{")) {
            try {
                JsonNode node = mapper.readTree(body);
                JsonNode value = node.at("/data/ticket");
                if (value.isMissingNode()) {
                    value = node.path("ticket");
                }
                return StringUtils.trimToNull(value.asText(null));
            } catch (Exception e) {
                return null;
            }
        }
        if (body.contains("<ticket>")) {
            return StringUtils.trimToNull(StringUtils.substringBetween(body, "<ticket>", "</ticket>"));
        }
        return body.contains("<") ? null : body;
    }

    protected String getLoginUrl() {
        String url = StringUtils.trimToNull(getSettingValue("setting.authentication.ticket.url"));
        if (url == null) {
            url = DEFAULT_LOGIN_PATH;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = StringUtils.removeEnd(getSettingValue("setting.repository.url"), "/");
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    protected long getRefreshPeriod() {
        try {
            return Long.parseLong(StringUtils.trimToEmpty(getSettingValue("setting.authentication.ticket.refresh.period")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected boolean isTicketUser() {
        return TICKET_USER.equalsIgnoreCase(StringUtils.trim(getSettingValue("setting.authentication.user")));
    }

    protected boolean isTicketEnabled() {
        String value = StringUtils.trimToNull(getSettingValue("setting.authentication.ticket"));
        return value == null || Boolean.parseBoolean(value);
    }

    protected String getSettingValue(String key) {
        if (settings == null || !settings.hasSetting(key)) {
            return null;
        }
        Setting setting = settings.getSetting(key);
        return setting == null ? null : setting.getValue();
    }

    @Override
    protected String getUser() {
        return isTicketEnabled() || isTicketUser() ? TICKET_USER : getSettingValue("setting.authentication.user");
    }

    @Override
    protected String getPassword() {
        return isTicketEnabled() || isTicketUser() ? getTicket() : getSettingValue("setting.authentication.password");
    }

    @Override
    protected boolean getSendBasicAuth() {
        return true;
    }
}
