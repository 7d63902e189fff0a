/*
 * Stand-in: the repository server's authentication in front of CMIS and REST. Accepts the
 * alf_ticket parameter, basic auth ROLE_TICKET/ticket, or basic auth user/password; the login
 * paths pass without it.
 */
package at.faw.alfresco.ezuno.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets requests under /service/api/login pass and otherwise answers 401 unless authenticate finds
 * a user. An alf_ticket parameter wins over any header. A Basic header with user
 * Accounts.TICKET_USER is checked as a ticket, and any other as user and password. The wrapped
 * request then reports that user as the remote user and in a Basic header with an empty password.
 */
public class TicketFilter implements Filter {

    public static final String USER_ATTRIBUTE = "standin.user";
    private static final String AUTHORIZATION = "Authorization";

    private final Accounts accounts;

    public TicketFilter(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.startsWith("/service/api/login")) {
            chain.doFilter(request, response);
            return;
        }

        String user = authenticate(request);
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Alfresco\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        request.setAttribute(USER_ATTRIBUTE, user);
        // The CMIS servlets read the user from the basic auth header, so it names the checked user.
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8));
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                return AUTHORIZATION.equalsIgnoreCase(name) ? basic : super.getHeader(name);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                return AUTHORIZATION.equalsIgnoreCase(name) ? Collections.enumeration(Collections.singleton(basic)) : super.getHeaders(name);
            }

            @Override
            public String getRemoteUser() {
                return user;
            }
        }, response);
    }

    protected String authenticate(HttpServletRequest request) {
        String ticket = request.getParameter("alf_ticket");
        if (ticket != null) {
            return accounts.validateTicket(ticket);
        }
        String header = request.getHeader(AUTHORIZATION);
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = decoded.substring(0, colon);
        String secret = decoded.substring(colon + 1);
        return Accounts.TICKET_USER.equals(name) ? accounts.validateTicket(secret) : accounts.authenticate(name, secret);
    }

    @Override
    public void destroy() {
    }
}
