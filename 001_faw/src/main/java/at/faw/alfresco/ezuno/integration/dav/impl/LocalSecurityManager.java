/*
 * Decides access solely by the client's address. authenticate returns the configured user for
 * digest logins and the supplied user name for basic logins, checking no password. authorise
 * allows a request only when its remote address, as given or after a name lookup, is in the host
 * set, which by default holds the IPv4 and IPv6 loopback addresses and localhost.
 */
package at.faw.alfresco.ezuno.integration.dav.impl;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.http11.auth.DigestResponse;
import io.milton.resource.Resource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

public class LocalSecurityManager implements io.milton.http.SecurityManager {

    /**
     * Defaults cover loopback as literal addresses and by name; setHosts replaces the whole set
     * rather than adding to it.
     */
    private Set<String> hosts = new HashSet<String>();

    private String user;

    public LocalSecurityManager(String user) {
        hosts.add("127.0.0.1");
        hosts.add("localhost");
        hosts.add("::1");
        this.user = user;
    }

    public void setHosts(Set<String> hosts) {
        this.hosts = hosts;
    }

    protected Set<String> getHosts() {
        return hosts;
    }

    @Override
    public Object authenticate(DigestResponse digestRequest) {
        return user;
    }

    @Override
    public Object authenticate(String user, String password) {
        // Returns the supplied name, not the configured user, since the parameter shadows the
        // field.
        return user;
    }

    @Override
    public boolean authorise(Request request, Request.Method method, Auth auth, Resource resource) {
        String remote = request.getRemoteAddr();
        if (getHosts().contains(remote)) {
            return true;
        } else {
            try {
                // Otherwise the address is resolved and re-rendered by getHostAddress, so a host
                // name becomes its literal address before the second match; a lookup failure falls
                // through to false.
                remote = InetAddress.getByName(remote).getHostAddress();
                if (getHosts().contains(remote)) {
                    return true;
                }
            } catch (UnknownHostException e) {
                // Ignore
            }
        }
        return false;
    }

    @Override
    public String getRealm(String host) {
        // The realm is simply the host name passed in.
        return host;
    }

    @Override
    public boolean isDigestAllowed() {
        return true;
    }

}
