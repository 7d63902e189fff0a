/*
 * Stand-in example: loads the repository module ezuno-repo as its host does (alfresco/application-context.xml of the
 * repository stand-in, which loads alfresco/module/ezuno-repo/module-context.xml), with JMS on an embedded broker
 * (vm://localhost), then runs the module's actions, triggers its behaviours through the stand-in's node and
 * check-out services, calls its webscripts and the CMIS/doclib overrides, and prints what changed and what
 * was published on the topic. Run: java -cp <this module's class path> at.faw.alfresco.ezuno.example.ModuleExample
 */
package at.faw.alfresco.ezuno.example;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.alfresco.model.ContentModel;
import org.alfresco.opencmis.CMISConnector;
import org.alfresco.opencmis.dictionary.CMISNodeInfo;
import org.alfresco.repo.action.ActionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.standin.Authorities;
import org.alfresco.repo.standin.InMemoryCheckOutCheckInService;
import org.alfresco.repo.standin.InMemoryNodeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.extensions.webscripts.WebScriptDispatcher;

public class ModuleExample {

    private static final String FAW = "http://www.faw.at/model/synchronization/1.0";
    private static final String BROKER = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    private static ClassPathXmlApplicationContext context;
    private static InMemoryNodeService nodeService;

    public static void main(String[] args) throws Exception {
        System.setProperty("ezuno.jms.broker.url", BROKER);
        Authorities.registerPerson("jdoe", "jdoe", "John", "Doe", "jdoe@localhost");
        Authorities.registerPerson("asmith", "asmith", "Anna", "Smith", "asmith@localhost");
        Authorities.registerGroup("GROUP_sales", "jdoe", "asmith");

        AtomicInteger received = new AtomicInteger();
        Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
        context = new ClassPathXmlApplicationContext("alfresco/application-context.xml");
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createConsumer(session.createTopic("ezuno")).setMessageListener(message -> {
                received.incrementAndGet();
                System.out.println("  JMS> " + properties(message));
            });
            connection.start();
            nodeService = context.getBean("nodeService", InMemoryNodeService.class);
            InMemoryCheckOutCheckInService coci = context.getBean("checkOutCheckInService", InMemoryCheckOutCheckInService.class);

            AuthenticationUtil.setFullyAuthenticatedUser("admin");
            NodeRef projects = create(nodeService.getCompanyHome(), "Projects", true);
            NodeRef a = create(projects, "A", true);
            NodeRef b = create(projects, "B", true);
            NodeRef doc = create(a, "offer.docx", false);
            create(a, "notes.txt", false);
            create(b, "plan.pdf", false);
            create(projects, "readme.txt", false);

            System.out.println("CountAction on Projects:");
            run("faw-count", projects, null);
            show(projects, "fileCount", "folderCount");
            show(a, "fileCount", "folderCount");
            System.out.println("A copy of A keeps no counts:");
            NodeRef copy = nodeService.copy(a, nodeService.getCompanyHome(), ContentModel.ASSOC_CONTAINS, faw("A-copy"));
            show(copy, "fileCount", "folderCount");

            System.out.println("Quick edit, show, preview and view actions (JMS commands to jdoe):");
            run("faw-quick-edit", doc, "jdoe");
            run("faw-show", doc, "jdoe");
            run("faw-preview", doc, "everyone");
            run("faw-view", doc, "jdoe");

            System.out.println("FilingGuard: primary parent of offer.docx after adding faw:filed:");
            nodeService.addChild(b, doc, ContentModel.ASSOC_CONTAINS, faw("offer.docx"));
            nodeService.addAspect(doc, faw("filed"), null);
            show(doc, "primaryParent");

            System.out.println("Quick check-out action, then VersionableGuard and CheckedOutGuard on a real check-out:");
            run("faw-quick-checkout", doc, "jdoe");
            NodeRef workingCopy = coci.checkout(doc);
            System.out.println("  version label " + nodeService.getProperty(doc, ContentModel.PROP_VERSION_LABEL)
                    + ", working copy faw:workingVersion " + nodeService.getProperty(workingCopy, faw("workingVersion"))
                    + ", working copy parents " + nodeService.getParentAssocs(workingCopy).size());
            System.out.println("Quick check-in major/minor and cancel check-out actions:");
            run("faw-quick-checkin-major", doc, "jdoe");
            run("faw-quick-checkin-minor", doc, "jdoe");
            run("faw-cancel-checkout", workingCopy, "jdoe");
            nodeService.addAspect(workingCopy, faw("quickCheckedOut"), null);
            coci.cancelCheckout(workingCopy);
            System.out.println("  after cancel: checked out " + coci.isCheckedOut(doc) + ", working copy exists " + nodeService.exists(workingCopy));

            System.out.println("TriggerInboxAction sends for review to jdoe, ReviewableBinding publishes the review (after commit):");
            run("faw-inbox", doc, "jdoe");
            show(doc, "review", "reviewer", "originator");
            System.out.println("ReviewableBinding: review ends:");
            nodeService.setProperty(doc, faw("review"), false);

            WebScriptDispatcher webscripts = new WebScriptDispatcher(context);
            String ticket = Authorities.newTicket("jdoe");
            System.out.println("The module's webscripts as jdoe:");
            call(webscripts, "/faw/ezuno/command", ticket, "command", "AVAILABLE true");
            call(webscripts, "/faw/ezuno/members/GROUP_sales", ticket, "authorityType", "USER");
            call(webscripts, "/faw/ezuno/info", ticket);
            call(webscripts, "/faw/ezuno/user/ROLE_TICKET", ticket);
            call(webscripts, "/faw/ezuno/ticket", ticket);
            call(webscripts, "/faw/ezuno/link/LOGIN", ticket);
            call(webscripts, "/faw/ezuno/command", ticket, "command", "X_SYNC_DISABLE");

            System.out.println("GuardedActivityPoster, cmis:path, doclib response:");
            CMISConnector connector = context.getBean("CMISConnector", CMISConnector.class);
            connector.getActivityPoster().postFileFolderAdded(new NodeRef(InMemoryNodeService.STORE + "missing"));
            System.out.println("  activity for a missing node: no failure");
            System.out.println("  cmis:path " + connector.getPropertyAccessorMapping().getPropertyAccessor("cmis:path").getValue(new CMISNodeInfo(doc)));
            AuthenticationUtil.setFullyAuthenticatedUser("jdoe");
            Object docLib = context.getBean("ezuno.slingshotDocLibCustomResponse", BaseScopableProcessorExtension.class);
            System.out.println("  " + docLib.getClass().getMethod("getJSON").invoke(docLib));

            for (int i = 0; i < 50 && received.get() < 11; i++) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            System.out.println("JMS messages received: " + received.get());
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
            context.close();
            connection.close();
        }
    }

    private static QName faw(String localName) {
        return QName.createQName(FAW, localName);
    }

    private static NodeRef create(NodeRef parent, String name, boolean folder) {
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS, faw(name),
                folder ? InMemoryNodeService.TYPE_FOLDER : InMemoryNodeService.TYPE_CONTENT, properties).getChildRef();
    }

    private static void run(String actionName, NodeRef nodeRef, String recipient) {
        ActionImpl action = new ActionImpl(actionName);
        action.setParameterValue("recipient", recipient);
        if (actionName.equals("faw-view")) {
            action.setParameterValue("page", 3);
        }
        context.getBean(actionName, ActionExecuterAbstractBase.class).execute(action, nodeRef);
        System.out.println("  ran " + actionName + " on " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME));
    }

    private static void show(NodeRef nodeRef, String... fawProperties) {
        StringBuilder sb = new StringBuilder("  ").append(nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)).append(":");
        for (String property : fawProperties) {
            sb.append(" faw:").append(property).append("=").append(nodeService.getProperty(nodeRef, faw(property)));
        }
        System.out.println(sb);
    }

    private static void call(WebScriptDispatcher webscripts, String path, String ticket, String... parameters) {
        Map<String, String> params = new HashMap<>();
        params.put("alf_ticket", ticket);
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            params.put(parameters[i], parameters[i + 1]);
        }
        WebScriptDispatcher.Response response = webscripts.dispatch("GET", path, params, null, null);
        System.out.println("  GET " + path + " " + params.keySet() + " -> " + response.getStatus() + " "
                + response.getBody().replaceAll("\\s+", " ") + (response.getLocation() == null ? "" : " Location " + response.getLocation()));
    }

    private static String properties(Message message) {
        Map<String, Object> properties = new java.util.TreeMap<>();
        try {
            for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                properties.put(name, message.getObjectProperty(name));
            }
        } catch (Exception e) {
            return String.valueOf(e);
        }
        return Collections.unmodifiableMap(properties).toString();
    }
}
