/*
 * Stand-in: the repository's people, groups, passwords and login tickets, in memory (the repository host is not
 * served). This is the static registry the hosting server fills:
 *   Authorities.registerPerson("jdoe", "secret", "John", "Doe", "jdoe@example.org");
 *   Authorities.registerGroup("GROUP_sales", "jdoe", "GROUP_sales_east");
 *   Authorities.registerTicket(ticket, "jdoe");   // a ticket the server issued, for alf_ticket
 * The user "admin" (password "admin") is registered and a member of GROUP_ALFRESCO_ADMINISTRATORS from the start.
 */
package org.alfresco.repo.standin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Authorities {

    public static final String GROUP_PREFIX = "GROUP_";
    public static final String ADMINISTRATORS = "GROUP_ALFRESCO_ADMINISTRATORS";

    /** A registered user. */
    public static final class Person {
        private final String userName;
        private final String password;
        private final String firstName;
        private final String lastName;
        private final String email;

        Person(String userName, String password, String firstName, String lastName, String email) {
            this.userName = userName;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }

        public String getUserName() {
            return userName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }
    }

    private static final Map<String, Person> PEOPLE = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> GROUPS = new ConcurrentHashMap<>();
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
    private static final ThreadLocal<String> CURRENT_TICKET = new ThreadLocal<>();

    static {
        registerPerson("admin", "admin", "Administrator", "", "admin@localhost");
        registerGroup(ADMINISTRATORS, "admin");
    }

    private Authorities() {
    }

    /**
     * Adds or replaces a user; user names are matched ignoring case.
     */
    public static void registerPerson(String userName, String password, String firstName, String lastName, String email) {
        PEOPLE.put(userName.toLowerCase(), new Person(userName, password, firstName, lastName, email));
    }

    /**
     * Adds a group (GROUP_ is put in front when missing) with these members: user names or group names. A group
     * registered again keeps its members and gains the new ones; member groups must be registered too.
     */
    public static void registerGroup(String groupName, String... members) {
        Set<String> set = GROUPS.computeIfAbsent(groupName(groupName), g -> ConcurrentHashMap.newKeySet());
        for (String member : members) {
            set.add(member);
        }
    }

    public static void registerTicket(String ticket, String userName) {
        TICKETS.put(ticket, userName);
    }

    public static boolean invalidateTicket(String ticket) {
        return ticket != null && TICKETS.remove(ticket) != null;
    }

    /**
     * Binds the ticket the current request came with to the thread (null unbinds it).
     */
    public static void setCurrentTicket(String ticket) {
        CURRENT_TICKET.set(ticket);
    }

    /**
     * Issues a new ticket for the user.
     */
    public static String newTicket(String userName) {
        String ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
        registerTicket(ticket, userName);
        return ticket;
    }

    /**
     * The ticket the current request came with when it is the user's, else a ticket already issued for the user, or a
     * new one.
     */
    public static String ticketOf(String userName) {
        String current = CURRENT_TICKET.get();
        if (current != null && userName.equalsIgnoreCase(TICKETS.get(current))) {
            return current;
        }
        for (Map.Entry<String, String> entry : TICKETS.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(userName)) {
                return entry.getKey();
            }
        }
        return newTicket(userName);
    }

    /**
     * The user of a ticket, or null.
     */
    public static String getTicketUser(String ticket) {
        return ticket == null ? null : TICKETS.get(ticket);
    }

    /**
     * The user name as registered when the password matches, else null.
     */
    public static String authenticate(String userName, String password) {
        Person person = getPerson(userName);
        return person != null && person.password != null && person.password.equals(password) ? person.userName : null;
    }

    public static Person getPerson(String userName) {
        return userName == null ? null : PEOPLE.get(userName.toLowerCase());
    }

    public static String groupName(String name) {
        return name.startsWith(GROUP_PREFIX) ? name : GROUP_PREFIX + name;
    }

    /**
     * The members of a group (GROUP_ prefixed), or null for an unknown group.
     */
    public static Set<String> getMembers(String groupName) {
        Set<String> members = GROUPS.get(groupName);
        return members == null ? null : new LinkedHashSet<>(members);
    }

    public static boolean groupExists(String groupName) {
        return GROUPS.containsKey(groupName);
    }
}
