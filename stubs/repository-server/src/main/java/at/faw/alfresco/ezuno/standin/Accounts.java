/*
 * Stand-in: the repository server's people, groups and login tickets, held in memory (the tickets in the
 * registry they share with the hosted module).
 */
package at.faw.alfresco.ezuno.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.standin.Authorities;

public class Accounts {

    public static final String TICKET_USER = "ROLE_TICKET";
    public static final String ADMIN_GROUP = "GROUP_ALFRESCO_ADMINISTRATORS";

    public static class Person {
        final String userName;
        final String password;
        final String firstName;
        final String lastName;
        final String email;

        Person(String userName, String password, String firstName, String lastName) {
            this.userName = userName;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = userName + "@localhost";
        }
    }

    private final Map<String, Person> people = new LinkedHashMap<>();
    /** Group authority name (GROUP_x) to its display name. */
    private final Map<String, String> groups = new LinkedHashMap<>();
    /** Group authority name to member authority names (user names or GROUP_x). */
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public synchronized void addPerson(String userName, String password, String firstName, String lastName) {
        people.put(userName, new Person(userName, password, firstName, lastName));
        Authorities.registerPerson(userName, password, firstName, lastName, userName + "@localhost");
    }

    public synchronized void addGroup(String authority, String displayName, String... memberAuthorities) {
        groups.put(authority, displayName);
        members.computeIfAbsent(authority, k -> ConcurrentHashMap.newKeySet()).addAll(List.of(memberAuthorities));
        Authorities.registerGroup(authority, memberAuthorities);
    }

    public synchronized Person getPerson(String userName) {
        return userName == null ? null : people.get(userName);
    }

    public synchronized Collection<Person> getPeople() {
        return new ArrayList<>(people.values());
    }

    public synchronized String getGroupDisplayName(String authority) {
        return groups.get(authority);
    }

    public synchronized List<String> getGroupNames() {
        return new ArrayList<>(groups.keySet());
    }

    public Set<String> getMembers(String authority) {
        Set<String> set = members.get(authority);
        return set == null ? Set.of() : new HashSet<>(set);
    }

    /** The groups holding the authority directly or through other groups. */
    public Set<String> getContainingGroups(String authority) {
        Set<String> result = new HashSet<>();
        collectContaining(authority, result);
        return result;
    }

    private void collectContaining(String authority, Set<String> result) {
        for (String group : getGroupNames()) {
            if (getMembers(group).contains(authority) && result.add(group)) {
                collectContaining(group, result);
            }
        }
    }

    public boolean isAdmin(String userName) {
        return getContainingGroups(userName).contains(ADMIN_GROUP);
    }

    /** Checks user name and password; returns the user name or null. */
    public String authenticate(String userName, String password) {
        // Here user names must match exactly; Alfresco by default matches user names ignoring
        // case.
        Person person = getPerson(userName);
        return person != null && person.password.equals(password) ? person.userName : null;
    }

    public String issueTicket(String userName) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder ticket = new StringBuilder("TICKET_");
        for (byte b : bytes) {
            ticket.append(String.format("%02x", b));
        }
        Authorities.registerTicket(ticket.toString(), userName);
        return ticket.toString();
    }

    /** The user of a valid ticket (this server's or the hosted module's), or null. */
    public String validateTicket(String ticket) {
        return Authorities.getTicketUser(ticket);
    }

    public boolean invalidateTicket(String ticket) {
        return Authorities.invalidateTicket(ticket);
    }
}
