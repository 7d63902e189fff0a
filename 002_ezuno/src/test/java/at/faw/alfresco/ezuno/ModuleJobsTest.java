/*
 * Loads the module's Spring context from alfresco/application-context.xml once for all tests and
 * takes its node, check-out and synchronization services from it. It replaces the JmsTemplate of
 * the synchronization service with one that only records each created message in the shared list
 * sent. Each test starts with an empty list and as admin, drives the module through action beans,
 * the command methods of SynchronizationServiceImpl or web scripts, and reads the recorded
 * messages' string properties by index through prop. Users and groups are registered before the
 * context is built, and some tests switch to jdoe to check which calls demand an administrator.
 */
package at.faw.alfresco.ezuno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.model.ContentModel;
import at.faw.alfresco.ezuno.sync.Command;
import at.faw.alfresco.ezuno.sync.CommandParser;
import at.faw.alfresco.ezuno.sync.SynchronizationServiceImpl;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.alfresco.repo.action.ActionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.standin.Authorities;
import org.alfresco.repo.standin.InMemoryCheckOutCheckInService;
import org.alfresco.repo.standin.InMemoryNodeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.extensions.webscripts.WebScriptDispatcher;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * The module's jobs, loaded as the host loads it; JMS messages are recorded instead of sent.
 */
class ModuleJobsTest {

    static ClassPathXmlApplicationContext context;
    static InMemoryNodeService nodes;
    static InMemoryCheckOutCheckInService coci;
    static SynchronizationServiceImpl sync;
    /**
     * A copy-on-write list, because in reviewPublishing messages are added from threads other than
     * the test's.
     */
    static final List<Message> sent = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void load() {
        Authorities.registerPerson("jdoe", "pw", "John", "Doe", "jdoe@localhost");
        // GROUP_team holds two users (jdoe, admin) and one group (GROUP_sub), which gives the
        // member counts 2 and 1 that the webscripts test expects for USER and for immediate GROUP
        // members.
        Authorities.registerGroup("GROUP_team", "jdoe", "admin", "GROUP_sub");
        Authorities.registerGroup("GROUP_sub");
        context = new ClassPathXmlApplicationContext("alfresco/application-context.xml");
        nodes = context.getBean(InMemoryNodeService.class);
        coci = context.getBean(InMemoryCheckOutCheckInService.class);
        sync = context.getBean(SynchronizationServiceImpl.class);
        // Every method of this proxy session returns a new ActiveMQTextMessage, so a message
        // creator gets a real message whose properties the tests can read back.
        Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> new ActiveMQTextMessage());
        // This send(MessageCreator) only records the created message, so the creator runs against
        // the proxy session; a JMSException from the creator becomes an IllegalStateException and
        // fails the calling test.
        sync.setJmsTemplate(new JmsTemplate() {
            @Override
            public void send(MessageCreator creator) {
                try {
                    sent.add(creator.createMessage(session));
                } catch (JMSException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @BeforeEach
    void reset() {
        // Clearing the list here makes message indices start at 0 in every test; admin is the
        // default user because the count action and the admin switches refuse jdoe.
        sent.clear();
        AuthenticationUtil.setFullyAuthenticatedUser("admin");
    }

    /**
     * Creates a folder or content node named name under parent over the contains association and
     * returns the new child's reference.
     */
    static NodeRef create(NodeRef parent, String name, boolean folder) {
        Map<QName, Serializable> props = Collections.singletonMap(ContentModel.PROP_NAME, name);
        return nodes.createNode(parent, ContentModel.ASSOC_CONTAINS, ContentModel.PROP_NAME, folder
                ? InMemoryNodeService.TYPE_FOLDER : InMemoryNodeService.TYPE_CONTENT, props).getChildRef();
    }

    /**
     * Looks up the action executer bean by its name and runs it on nodeRef, with recipient and
     * page set as parameters even when they are null.
     */
    static void run(String name, NodeRef nodeRef, String recipient, Serializable page) {
        ActionImpl action = new ActionImpl(name);
        action.setParameterValue("recipient", recipient);
        action.setParameterValue("page", page);
        context.getBean(name, ActionExecuterAbstractBase.class).execute(action, nodeRef);
    }

    /**
     * Reads a string property of the message recorded at index, in send order within the current
     * test.
     */
    static String prop(int index, String name) throws JMSException {
        return sent.get(index).getStringProperty(name);
    }

    @Test
    void commandParsing() {
        // The double space before MAJOR produces no empty token, so argument 1 is MAJOR and index
        // 2 is out of range.
        CommandParser parser = new Command("QUICKCHECKIN ws://s/1  MAJOR", "a", null).getParser();
        assertEquals("QUICKCHECKIN", parser.getCommandName());
        assertEquals("ws://s/1", parser.getArgument(0));
        assertEquals("MAJOR", parser.getArgument(1));
        assertFalse(parser.hasArgument(2));
        assertNull(parser.getArgument(2));
        CommandParser empty = new Command(null, "a", null).getParser();
        assertNull(empty.getCommandName());
        assertFalse(empty.hasArgument(0));
    }

    @Test
    void commandBusAvailabilityAndAdminSwitches() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser("jdoe");
        // The second argument is the recipient; the recorded message carries the command text and
        // the authenticated user, jdoe, as sender.
        sync.execute("AVAILABLE true", "");
        assertTrue(sync.isAvailable("jdoe"));
        assertEquals("AVAILABLE true", prop(0, "command"));
        assertEquals("jdoe", prop(0, "sender"));
        // Only the text true makes a user available; yes sets jdoe unavailable.
        sync.execute("AVAILABLE yes", "");
        assertFalse(sync.isAvailable("jdoe"));
        // The admin switch is refused for jdoe, and the refused call leaves commands enabled.
        assertThrows(AccessDeniedException.class, () -> sync.execute("X_COMMANDS_DISABLE"));
        assertTrue(sync.isCommandsEnabled());

        AuthenticationUtil.setFullyAuthenticatedUser("admin");
        sent.clear();
        // While commands are disabled, execute sends nothing, as the empty list after the SHOW
        // proves.
        sync.execute("X_COMMANDS_DISABLE");
        sync.execute("SHOW ws://s/1", "jdoe");
        assertTrue(sent.isEmpty());
        sync.execute("X_COMMANDS_ENABLE");
        // Once commands are enabled again, a group recipient is passed on unchanged in the
        // recipient property.
        sync.execute("SHOW ws://s/1", "GROUP_team");
        assertEquals("GROUP_team", prop(0, "recipient"));
    }

    @Test
    void commandActions() throws Exception {
        NodeRef doc = create(nodes.getCompanyHome(), "a.txt", false);
        // The recipient Everyone yields no recipient property, while faw-view without a recipient
        // addresses the current user, admin, and appends page 2 to the command text.
        run("faw-show", doc, "Everyone", null);
        assertEquals("SHOW " + doc, prop(0, "command"));
        assertNull(prop(0, "recipient"));
        run("faw-view", doc, null, 2);
        assertEquals("VIEW " + doc + " 2", prop(1, "command"));
        assertEquals("admin", prop(1, "recipient"));
        // doc is not checked out yet, so a quick major check-in sends nothing and the count stays
        // at 2.
        run("faw-quick-checkin-major", doc, "jdoe", null);
        assertEquals(2, sent.size());
        // Once doc is checked out, quick checkout sends nothing. Quick minor check-in sends
        // message 2, and cancelling on the working copy sends message 3, which names the working
        // copy, for four messages in all.
        NodeRef workingCopy = coci.checkout(doc);
        run("faw-quick-checkout", doc, "jdoe", null);
        run("faw-quick-checkin-minor", doc, "jdoe", null);
        run("faw-cancel-checkout", workingCopy, "jdoe", null);
        assertEquals("QUICKCHECKIN " + doc + " MINOR", prop(2, "command"));
        assertEquals("CANCEL_CHECKOUT " + workingCopy, prop(3, "command"));
        assertEquals(4, sent.size());
        // Undoes the check-out on the node service that all tests share.
        coci.cancelCheckout(workingCopy);
    }

    @Test
    void quickCheckinOfWorkingCopyNamesTheOriginal() throws Exception {
        NodeRef doc = create(nodes.getCompanyHome(), "pwc.txt", false);
        NodeRef workingCopy = coci.checkout(doc);
        // Run on the working copy, both check-ins name the original doc in their command text.
        run("faw-quick-checkin-major", workingCopy, "jdoe", null);
        run("faw-quick-checkin-minor", workingCopy, "jdoe", null);
        assertEquals(2, sent.size());
        assertEquals("QUICKCHECKIN " + doc + " MAJOR", prop(0, "command"));
        assertEquals("QUICKCHECKIN " + doc + " MINOR", prop(1, "command"));
        coci.cancelCheckout(workingCopy);
    }

    @Test
    void countActionAndCopies() {
        // The tree is root with sub and file 4; sub has files 1 and 2 and folder empty, which has
        // file 3. Files are counted at any depth, so root has 4 files and 2 folders (sub, empty),
        // and sub has 3 files and 1 folder.
        NodeRef root = create(nodes.getCompanyHome(), "count", true);
        NodeRef sub = create(root, "sub", true);
        create(sub, "1", false);
        create(sub, "2", false);
        create(create(sub, "empty", true), "3", false);
        create(root, "4", false);
        run("faw-count", root, null, null);
        assertEquals(4L, nodes.getProperty(root, ContentModel.PROP_FILE_COUNT));
        assertEquals(2L, nodes.getProperty(root, ContentModel.PROP_FOLDER_COUNT));
        assertEquals(3L, nodes.getProperty(sub, ContentModel.PROP_FILE_COUNT));
        assertEquals(1L, nodes.getProperty(sub, ContentModel.PROP_FOLDER_COUNT));
        // A copy of sub carries neither the file count nor the count aspect, so counts are not
        // copied along with the node.
        NodeRef copy = nodes.copy(sub, root, ContentModel.ASSOC_CONTAINS, ContentModel.PROP_NAME);
        assertNull(nodes.getProperty(copy, ContentModel.PROP_FILE_COUNT));
        assertFalse(nodes.hasAspect(copy, ContentModel.ASPECT_COUNT));

        AuthenticationUtil.setFullyAuthenticatedUser("jdoe");
        // The count action is refused for jdoe.
        assertThrows(AccessDeniedException.class, () -> run("faw-count", root, null, null));
    }

    @Test
    void reviewPublishing() throws Exception {
        NodeRef doc = create(nodes.getCompanyHome(), "review.txt", false);
        // faw-inbox stores the recipient as reviewer. Two node messages are then expected, one
        // with faw:review true and one with false, and the loop waits up to 300 × 50 ms = 15 s for
        // both.
        run("faw-inbox", doc, "jdoe", null);
        assertEquals("jdoe", nodes.getProperty(doc, ContentModel.PROP_REVIEWER));
        nodes.setProperty(doc, ContentModel.PROP_NAME, "renamed.txt");
        nodes.setProperty(doc, ContentModel.PROP_REVIEW, false);
        for (int i = 0; i < 300 && sent.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, sent.size());
        // Each change is published on its own thread after commit, so the two may arrive in either order.
        int first = "true".equals(prop(0, "faw:review")) ? 0 : 1;
        assertEquals("node", prop(first, "messageType"));
        assertEquals(doc.toString(), prop(first, "nodeRef"));
        assertEquals(1, sent.get(first).getIntProperty("changeType"));
        assertEquals("true", prop(first, "faw:review"));
        assertEquals("admin", prop(first, "faw:originator"));
        assertEquals("false", prop(1 - first, "faw:review"));
    }

    @Test
    void guards() {
        NodeRef folder = create(nodes.getCompanyHome(), "guards", true);
        NodeRef other = create(nodes.getCompanyHome(), "other", true);
        NodeRef doc = create(folder, "g.txt", false);
        // Adding the filed aspect stores the current parent as primary parent, and a second parent
        // added later leaves it unchanged.
        nodes.addAspect(doc, ContentModel.ASPECT_FILED, null);
        assertEquals(folder, nodes.getProperty(doc, ContentModel.PROP_PRIMARY_PARENT));
        nodes.addChild(other, doc, ContentModel.ASSOC_CONTAINS, ContentModel.PROP_NAME);
        assertEquals(folder, nodes.getProperty(doc, ContentModel.PROP_PRIMARY_PARENT));

        NodeRef workingCopy = coci.checkout(doc);
        // Checkout gives the original version label 1.0 and the working copy the same value as
        // working version; the working copy has two parent associations.
        assertEquals("1.0", nodes.getProperty(doc, ContentModel.PROP_VERSION_LABEL));
        assertEquals("1.0", nodes.getProperty(workingCopy, ContentModel.PROP_WORKING_VERSION));
        assertEquals(2, nodes.getParentAssocs(workingCopy).size());
        nodes.addAspect(workingCopy, ContentModel.ASPECT_QUICK_CHECKED_OUT, null);
        // The fourth argument keeps the document checked out, and the working copy still has the
        // quick-checked-out aspect after this check-in.
        coci.checkin(workingCopy, Collections.singletonMap("versionType", "MAJOR"), null, true);
        assertTrue(nodes.hasAspect(workingCopy, ContentModel.ASPECT_QUICK_CHECKED_OUT));
    }

    @Test
    void webscripts() throws Exception {
        WebScriptDispatcher webscripts = new WebScriptDispatcher(context);
        String ticket = Authorities.newTicket("jdoe");
        Map<String, String> params = new java.util.HashMap<>(Map.of("alf_ticket", ticket, "authorityType", "USER"));
        // Without alf_ticket the info script answers 401; with jdoe's ticket its body must be JSON
        // for module ezuno-repo that ends with enabled true.
        assertEquals(401, webscripts.dispatch("GET", "/faw/ezuno/info", Map.of(), null, null).getStatus());
        assertTrue(webscripts.dispatch("GET", "/faw/ezuno/info", params, null, null).getBody()
                .matches("(?s)\\{\\s*\"module\": \\{\\s*\"id\": \"ezuno-repo\",.*\"enabled\": true\\s*}\\s*}\\s*"));
        // GROUP_team has 2 USER members; with immediate GROUP members only there is 1, and an
        // unknown group gives -1.
        assertTrue(webscripts.dispatch("GET", "/faw/ezuno/members/GROUP_team", params, null, null).getBody().contains("\"count\": 2"));
        params.put("immediate", "true");
        params.put("authorityType", "GROUP");
        assertTrue(webscripts.dispatch("GET", "/faw/ezuno/members/GROUP_team", params, null, null).getBody().contains("\"count\": 1"));
        assertTrue(webscripts.dispatch("GET", "/faw/ezuno/members/GROUP_none", params, null, null).getBody().contains("\"count\": -1"));
        // An unknown user gives 404.
        assertEquals(404, webscripts.dispatch("GET", "/faw/ezuno/user/nobody", params, null, null).getStatus());
        // The command script runs AVAILABLE true as the ticket's user, jdoe, so the user script
        // then reports jdoe available.
        params.put("command", "AVAILABLE true");
        webscripts.dispatch("GET", "/faw/ezuno/command", params, null, null);
        assertTrue(webscripts.dispatch("GET", "/faw/ezuno/user/jdoe", params, null, null).getBody().contains("\"available\": true"));
    }
}
