/*
 * Feeds ActiveMQ text messages to RepositoryMessageListener and checks what it publishes. Command
 * messages become CommandEvents, which run only once the application is ready and only for
 * matching recipients; node messages become RepositoryNodeEvents. The constructor wires in a
 * proxied RemoteService and a publisher that records every event and runs each CommandEvent
 * through a CommandRegistry at once. The last test builds a command request in
 * AlfrescoShareRemoteServiceImpl without sending it and checks that the command line survives two
 * URL decodings.
 */
package at.faw.alfresco.ezuno.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.events.CommandEvent;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.events.RepositoryNodeEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.events.command.CommandRegistry;
import at.faw.alfresco.ezuno.connection.ConnectionState;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.PersonGroup;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.security.TicketAuthenticationProvider;
import at.faw.alfresco.ezuno.service.AlfrescoShareRemoteServiceImpl;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

class RepositoryMessageListenerTest {

    /**
     * Holds every event the listener publishes, in order. The LifecycleEvent handed straight to
     * onApplicationEvent is never published, so it never appears here.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Filled by the MESSAGE handler, one descriptor for each command that passed the listener's
     * checks.
     */
    private final List<CommandDescriptor> executed = new ArrayList<>();
    private final CommandRegistry registry = new CommandRegistry();
    private final RepositoryMessageListener listener = new RepositoryMessageListener();

    RepositoryMessageListenerTest() {
        User user = new User("admin");
        PersonGroup group = new PersonGroup();
        group.setItemName("GROUP_sales");
        Person person = new Person(user);
        person.setGroups(List.of(group));
        // The repository as the listener asks it: online as admin, a member of GROUP_sales.
        listener.setRemoteService((RemoteService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RemoteService.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "isOffline" -> false;
                    case "isOnline" -> true;
                    case "getConnectionState" -> ConnectionState.online(user);
                    case "getPerson" -> person;
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
        registry.registerCommand("MESSAGE", executed::add);
        listener.setApplicationEventPublisher(event -> {
            events.add(event);
            // The command runs while it is being published. A command published on the Swing
            // thread is therefore already in executed when deliver's wait returns.
            if (event instanceof CommandEvent) {
                registry.executeCommand(((CommandEvent) event).getDescriptor());
            }
        });
    }

    /** Delivers a message as the server's command bus writes it and waits for the events on the Swing thread. */
    private void deliver(String type, String command, String sender, String recipient) throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setStringProperty("messageType", type);
        message.setStringProperty("command", command);
        message.setStringProperty("sender", sender);
        message.setStringProperty("recipient", recipient);
        listener.onMessage(message);
        // The empty task is queued behind whatever the listener handed to the Swing event queue,
        // and invokeAndWait returns only after the queue has run up to it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void commandMessageRunsTheCommandForItsRecipientsOnly() throws Exception {
        // No READY LifecycleEvent has arrived yet, so the listener drops this command, and "hello"
        // never shows up in the final list below.
        deliver("command", "MESSAGE hello", "bob", "admin");
        assertTrue(executed.isEmpty(), "dropped before the application is ready");

        listener.onApplicationEvent(new LifecycleEvent(this, LifecycleEvent.Lifecycle.READY));
        // The type "COMMAND" and the recipient "ADMIN" differ in case from "command" and the user
        // "admin", yet the command runs. The quotes keep "hi there" as one argument and are
        // stripped from it.
        deliver("COMMAND", "MESSAGE \"hi there\" WARN", "bob", "ADMIN");
        CommandDescriptor descriptor = executed.get(0);
        assertEquals("MESSAGE", descriptor.getCommandName());
        assertArrayEquals(new String[] { "hi there", "WARN" }, descriptor.getArguments());
        assertEquals("bob", descriptor.getSender());
        assertEquals("ADMIN", descriptor.getRecipient());

        // Everyone (no recipient) and a group of the user get it; another user, another group and
        // a message without sender do not.
        deliver("command", "MESSAGE all", "bob", null);
        deliver("command", "MESSAGE sales", "bob", "GROUP_sales");
        deliver("command", "MESSAGE other", "bob", "other");
        deliver("command", "MESSAGE others", "bob", "GROUP_other");
        deliver("command", "MESSAGE anonymous", " ", "admin");
        // Only the three commands that passed remain, in delivery order: uppercase user, no
        // recipient, and the group the proxied person belongs to. A blank sender " " is treated as
        // no sender.
        assertEquals(List.of("hi there", "all", "sales"), executed.stream().map(d -> d.getArgument(0)).toList());
    }

    @Test
    void nodeMessageBecomesNodeEventWithReviewProperties() throws Exception {
        // JUnit makes a new instance for each test, so events starts empty. The lifecycle event is
        // not published, which makes the node event the first entry recorded.
        listener.onApplicationEvent(new LifecycleEvent(this, LifecycleEvent.Lifecycle.READY));
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setStringProperty("messageType", "node");
        message.setIntProperty("changeType", RepositoryNodeEvent.TYPE_MODIFY);
        message.setStringProperty("nodeRef", "workspace://SpacesStore/42");
        // faw:review arrives as the string "true" and comes out as isReviewable.
        message.setStringProperty("faw:review", "true");
        message.setStringProperty("faw:reviewer", "bob");
        listener.onMessage(message);
        SwingUtilities.invokeAndWait(() -> { });

        RepositoryNodeEvent event = (RepositoryNodeEvent) events.get(0);
        assertTrue(event.isModify() && event.isReviewable());
        assertEquals("42", event.getNodeRef().getNodeId());
        assertEquals("bob", event.getReviewer());
    }

    @Test
    void sentCommandLineSurvivesTheDecodingsOfTheCommandWebscript() {
        List<URI> sent = new ArrayList<>();
        // The subclass fixes the repository URL and the ticket, so sendCommand can build its
        // request without logging in.
        AlfrescoShareRemoteServiceImpl service = new AlfrescoShareRemoteServiceImpl() {
            @Override
            protected String getRepositoryUrl(String relUrl) {
                return "http://localhost:8080/alfresco" + relUrl;
            }

            @Override
            protected TicketAuthenticationProvider getAuthenticationProvider() {
                return new TicketAuthenticationProvider() {
                    @Override
                    public synchronized String getTicket() {
                        return "TICKET_1";
                    }
                };
            }
        };
        // The request factory records the URI and throws IOException before anything is sent.
        // RestTemplate wraps that in ResourceAccessException, which is why the call is expected to
        // throw.
        service.setRestTemplate(new RestTemplate((uri, method) -> {
            sent.add(uri);
            throw new IOException("not sent");
        }));
        // A Base64 text holds '+' and '/', a message may hold '%', '&' and non-ASCII letters.
        String line = "MESSAGE \"BASE64:SGk+Pj4/ 50% & \u00fc\"";
        assertThrows(ResourceAccessException.class, () -> service.sendCommand("admin", line));
        // build() without encoding keeps the query value as it stands in the URI, still
        // percent-encoded.
        String command = UriComponentsBuilder.fromUri(sent.get(0)).build().getQueryParams().getFirst("command");
        // The host decodes the parameter as form data, then CommandWebscript decodes it once more.
        String received = URLDecoder.decode(URLDecoder.decode(command, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // For the '+' to come back, the sent value must carry it encoded twice, e.g. %252B, then
        // %2B, then +. Encoded only once, the second decode would turn it into a space.
        assertEquals(line, received);
    }
}
