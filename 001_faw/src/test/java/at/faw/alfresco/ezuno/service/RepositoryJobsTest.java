/*
 * Starts a repository server from a separate class loader and boots the client's Spring context
 * against it, once for the whole class. The tests then drive the RemoteService bean through
 * log-in, listing, upload, check-out and check-in, search, favorites, markings, downloads, file
 * operations, activities and JMS commands, and drive FtpDrive through RemoteFile and
 * RemoteFileSystemView. start must finish first, because every test reads the static context and
 * service it fills. stop closes the context, stops the server and restores user.home. All tests
 * share the server's content, so each test connects first and works on files and folders under
 * names of its own.
 */
package at.faw.alfresco.ezuno.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.GenericApplication;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.SpringApplication;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent.Modification;
import at.faw.alfresco.ezuno.application.license.LicenseServiceImpl;
import at.faw.alfresco.ezuno.application.ui.table.QueryResultTableModel;
import at.faw.alfresco.ezuno.common.adapter.BaseFileNameValueAdapter;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.connection.ConnectionState;
import at.faw.alfresco.ezuno.integration.ftp.FtpDrive;
import at.faw.alfresco.ezuno.integration.ftp.RemoteFile;
import at.faw.alfresco.ezuno.integration.ftp.RemoteFileSystemView;
import at.faw.alfresco.ezuno.model.remote.ActivityTypes;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.UserActivity;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.service.RemoteService.FavoriteType;
import at.faw.alfresco.ezuno.service.RepositoryService.CheckInInfo;
import at.faw.alfresco.ezuno.service.RepositoryService.ReferenceNode;
import at.faw.application.Application;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.mail.util.ByteArrayDataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The client's repository jobs end to end: the repository stand-in runs in-process (its own class
 * loader, as 002's classes share names with the client's) on free ports, the client's Spring
 * context is loaded with a profile pointing at it, and its RemoteService does what a new user does.
 */
class RepositoryJobsTest {

    /**
     * JUnit creates this directory once for the class. It serves as the client's home, the
     * check-out folder and the download folder.
     */
    @TempDir
    static Path home;
    /**
     * Held as Object because its class comes from the separate loader; start and stop reach it
     * through reflection.
     */
    private static Object server;
    /**
     * Shared by the server's constructor, the settings file and the JMS test, which connects to
     * the broker directly.
     */
    private static int brokerPort;
    /**
     * The previous user.home, put back in stop.
     */
    private static String userHome;
    private static GenericApplication application;
    private static ConfigurableApplicationContext context;
    /**
     * The RemoteService bean every test drives, set only after the context has started.
     */
    private static RemoteService service;

    @BeforeAll
    static void start() throws Exception {
        // An assumption that fails in a @BeforeAll method marks every test of the class as
        // skipped, while @AfterAll still runs. That is why stop checks each field for null.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // One port for the server's HTTP interface, which the settings use as server URL, and one
        // for its message broker.
        int port = freePort();
        brokerPort = freePort();
        List<URL> urls = new ArrayList<>();
        // Keeps every test class path entry except this module's own classes and test classes, so
        // the new loader sees only the server's classes under those names. Backslashes are turned
        // into slashes first so that Windows paths match too, e.g.
        // C:\w\001_faw\target\test-classes is left out.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.replace('\\', '/').matches(".*/001_faw/target/(test-)?classes/?")) {
                urls.add(Paths.get(entry).toUri().toURL());
            }
        }
        // The parent is the platform loader, not the application loader, so lookups cannot fall
        // back to the test class path where the client's classes live.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        server = loader.loadClass("at.faw.alfresco.ezuno.standin.RepositoryServer")
                .getConstructor(int.class, String.class, String.class)
                .newInstance(port, "tcp://localhost:" + brokerPort, "ezuno");
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Server code that loads classes or resources through the thread's context loader has to
        // see the server's class path while it starts. The finally block puts the test's loader
        // back even if start throws.
        thread.setContextClassLoader(loader);
        try {
            server.getClass().getMethod("start").invoke(server);
        } finally {
            thread.setContextClassLoader(previous);
        }

        Files.createDirectories(home.resolve(".ezuno"));
        // Client settings: server URL and broker point at the two free ports, the log-in is alice
        // with password alice, and the dav interface is off.
        Files.write(home.resolve(".ezuno/ezuno.properties"), List.of(
                "setting.server.url=http://localhost:" + port,
                "setting.authentication.user=alice",
                "setting.authentication.password=alice",
                "setting.jms.broker.url=tcp://localhost:" + brokerPort,
                "setting.interface.dav.enabled=false"), StandardCharsets.ISO_8859_1);
        userHome = System.getProperty("user.home");
        // Set after the file is written and before the application starts, so the settings written
        // above lie in the home folder the application sees. The previous value is saved first.
        System.setProperty("user.home", home.toString());
        // The program's start: GenericApplication's initialize loads the Spring context (protected, so by reflection).
        application = Application.getInstance(GenericApplication.class);
        Method initialize = SpringApplication.class.getDeclaredMethod("initialize", String[].class);
        Method springContext = SpringApplication.class.getDeclaredMethod("getSpringContext");
        initialize.setAccessible(true);
        springContext.setAccessible(true);
        // The cast to Object passes the empty array as the single String[] argument. Without it,
        // reflection would take the array as the argument list itself, which is empty.
        initialize.invoke(application, (Object) new String[0]);
        context = (ConfigurableApplicationContext) springContext.invoke(application);
        // Every test reaches the repository through this bean; other beans are fetched from the
        // context where a test needs them.
        service = context.getBean(RemoteService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // context is null when start ended early, for example without a display, and then there is
        // nothing to close or finish.
        if (context != null) {
            context.close();
            application.getStartupProgress().finished();
        }
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
        }
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed on return, so the server
        // can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static FolderReference library() {
        return (FolderReference) service.getElementAtPath(new ObjectPath("/Sites/demo/documentLibrary"));
    }

    private static DocumentReference upload(String name, String text) {
        ByteArrayDataSource source = new ByteArrayDataSource(text.getBytes(StandardCharsets.UTF_8), "text/plain");
        source.setName(name);
        // INCREMENT numbers a name that is already taken in the folder, so a second "notes.txt"
        // becomes "notes (1).txt", as the first test checks.
        return service.createDocument(library(), source, RenamingStrategy.INCREMENT, null);
    }

    private static String read(DocumentReference document) throws Exception {
        // The stream is closed by the try block, and the bytes are decoded as UTF-8, the charset
        // upload encodes with.
        try (InputStream in = service.getContentStream(document)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static <T> List<T> list(Iterator<T> iterator) {
        List<T> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }

    @Test
    void logsInListsUploadsAndChecksOutAndIn() throws Exception {
        Setting password = context.getBean(Settings.class).getSetting("setting.authentication.password");
        // The wrong password is restored before the first assertion, so a failure here cannot
        // leave later connects with it.
        password.setValue("wrong");
        ConnectionState refused = service.connect();
        password.setValue("alice");
        assertFalse(refused.isOnline());
        assertTrue(refused.isReachable(), "a refused login is told apart from an unreachable server");

        ConnectionState state = service.connect();
        assertTrue(state.isOnline(), state.toString());
        assertEquals("alice", state.getUser().getUserName());
        // The licence check stays in force: the repository holds no ezuno group and no licence.
        assertFalse(context.getBean(LicenseServiceImpl.class).validate().isValid());
        assertEquals("/User Homes/alice", service.getPath(service.getHomeFolder(state.getUser())).toPathString());
        // Welcome.txt comes with the server's demo library; no test uploads it.
        assertTrue(list(service.getChildren(library())).stream().anyMatch(e -> e.getName().equals("Welcome.txt")));

        DocumentReference notes = upload("notes.txt", "first");
        assertEquals("notes.txt", notes.getName());
        assertEquals("first", read(notes));
        assertEquals("notes (1).txt", upload("notes.txt", "other").getName());
        // A drive uploads a temp file under the name the user chose, then replaces its content in place.
        ByteArrayDataSource temp = new ByteArrayDataSource("draft".getBytes(StandardCharsets.UTF_8), "text/plain");
        temp.setName("ez123.tmp");
        // The document takes its name from the cm:name entry in the property map, not from the
        // data source's temp name.
        DocumentReference chosen = service.createDocument(library(), temp, Map.of(PropertyIds.NAME, "chosen.txt"), RenamingStrategy.NONE, null);
        assertEquals("chosen.txt", chosen.getName());
        ByteArrayDataSource update = new ByteArrayDataSource("final".getBytes(StandardCharsets.UTF_8), "text/plain");
        update.setName("ez124.tmp");
        assertEquals("final", read(service.updateDocument(chosen, update, null)));

        File target = Files.createDirectories(home.resolve("checkout")).toFile();
        // out.getFile() is the local copy written into target, holding the checked-out content.
        ReferenceNode out = service.checkOut(notes, target, TargetOption.OVERWRITE_EXISTING, null);
        assertEquals("first", Files.readString(out.getFile().toPath()));
        // The second entry of the reference tree is the private working copy, which the check-in
        // below takes.
        DocumentReference working = (DocumentReference) out.getTree().get(1).getReference();
        assertTrue(working.isPrivateWorkingCopy());
        ByteArrayDataSource second = new ByteArrayDataSource("second".getBytes(StandardCharsets.UTF_8), "text/plain");
        DocumentReference checkedIn = (DocumentReference) service.checkIn(working, second, new CheckInInfo(false, false, "edit"), null).getReference();
        assertFalse(checkedIn.isCheckedOut());
        assertEquals("second", read(checkedIn));
        // Two versions: the uploaded one and the one the check-in added.
        assertEquals(2, service.getVersions(checkedIn).size());

        // No target folder is passed, yet the node still carries a local file, and the test writes
        // into it directly.
        ReferenceNode quick = service.quickCheckOut(checkedIn, null);
        WorkingReference quickWorking = (WorkingReference) quick.getTree().get(1).getReference();
        assertTrue(service.quickCheckInfo(quickWorking).isCheckedOut());
        Files.writeString(quick.getFile().toPath(), "third");
        // quickCheckIn is given no content, so the "third" read below comes from the local file
        // written just before.
        ReferenceNode in = service.quickCheckIn(quickWorking, new CheckInInfo(true, false, "quick"), null);
        DocumentReference quickIn = (DocumentReference) in.getReference();
        // The folder is relisted, so a listing that showed the working copy shows the document again.
        assertEquals(Modification.CHILDREN, in.getTree().get(2).getModification());
        assertEquals("third", read(quickIn));
        assertFalse(service.quickCheckInfo(quickWorking).isCheckedOut());
    }

    @Test
    void sendsACommandThroughTheTopic() throws Exception {
        assertTrue(service.connect().isOnline());
        // Try-with-resources closes the connection, and closing a JMS connection also closes its
        // session and consumer.
        try (Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + brokerPort).createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The consumer subscribes before sendCommand, because a non-durable topic consumer
            // only gets messages sent while it exists. The selector limits it to command messages.
            MessageConsumer topic = session.createConsumer(session.createTopic("ezuno"), "messageType = 'command'");
            service.sendCommand("GROUP_sales", "MESSAGE hello");
            // Waits at most ten seconds; on timeout receive returns null, which the next assertion
            // reports.
            Message message = topic.receive(10000);
            assertNotNull(message, "the command arrives on the topic");
            assertEquals("MESSAGE hello", message.getStringProperty("command"));
            assertEquals("GROUP_sales", message.getStringProperty("recipient"));
        }
    }

    @Test
    void searchesAndAnswersTheRestJobs() throws Exception {
        assertTrue(service.connect().isOnline());
        DocumentReference memo = upload("memo.txt", "budget memo");
        // Exactly one match, since no other test uploads a file named memo.txt.
        assertEquals(1, list(service.query("SELECT * FROM cmis:document WHERE cmis:name = 'memo.txt'")).size());
        // The file search option builds its queries from the repository info and searches for the
        // text "memo".
        SearchQueries queries = DefaultSearchOption.FILE.createQueries(service.getRepository()).setText("memo");
        assertTrue(list(service.search(queries)).stream().anyMatch(e -> e.getName().equals("memo.txt")));

        service.addFavorite(memo);
        assertTrue(service.getFavorites(null, 10, FavoriteType.FILE).stream().anyMatch(e -> e.getName().equals("memo.txt")));

        DocumentReference report = (DocumentReference) service.getElementAtPath(new ObjectPath("/Sites/demo/documentLibrary/Inbox/Report.pdf"));
        assertTrue(List.of(service.getThumbnailDefinitions(report)).contains(RemoteService.THUMBNAIL_DOCLIB));
    }

    @Test
    void explorerRenameToABlankNameKeepsTheOldName() {
        assertTrue(service.connect().isOnline());
        // The explorer's name editor shows the base name and hands a blank one back blank, so the
        // rename keeps the old name.
        BaseFileNameValueAdapter adapter = new BaseFileNameValueAdapter();
        assertEquals("plan", adapter.modelToControl(upload("plan.txt", "x")));
        assertEquals("", adapter.controlToModel(""));
    }

    @Test
    void queryPageEnablesNextOnlyForAResultLongerThanAPage() {
        assertTrue(service.connect().isOnline());
        upload("paged.txt", "1");
        // INCREMENT names the second upload "paged (1).txt", so the query finds two documents.
        // With a page size of 10 there is no next page; with a page size of 1 there is.
        upload("paged.txt", "2");
        String query = "SELECT * FROM cmis:document WHERE cmis:name LIKE 'paged%'";
        assertFalse(new QueryResultTableModel(service.query(query), 10).hasNextPage());
        assertTrue(new QueryResultTableModel(service.query(query), 1).hasNextPage());
    }

    @Test
    void anIdNoLongerFoundAnswersNull() {
        assertTrue(service.connect().isOnline());
        // as a simple workflow step whose approve folder was deleted
        FolderReference approve = service.createFolder(library(), "Approve", RenamingStrategy.NONE);
        service.delete(approve);
        // The id is taken before the delete; looking it up afterwards answers null rather than
        // throwing.
        assertNull(service.getElementById(approve.getIdentity(), true));
    }

    private static ElementReference at(String path) {
        // exists answers the reference at the path, or null when nothing is there.
        return service.exists(new ObjectPath(path));
    }

    private static List<String> names(Iterator<? extends ElementReference> iterator) {
        // Names are sorted so the assertions do not depend on the order of the listing.
        return list(iterator).stream().map(ElementReference::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void filesMovesCopiesAndDeletes() throws Exception {
        assertTrue(service.connect().isOnline());
        FolderReference box = service.createFolder(library(), "Box", RenamingStrategy.NONE);
        // The second "Box" gets a numbered name under INCREMENT and is then renamed; rename
        // returns the renamed reference.
        FolderReference crate = service.rename(service.createFolder(library(), "Box", RenamingStrategy.INCREMENT), "Crate");
        assertEquals("Crate", crate.getName());
        DocumentReference letter = upload("letter.txt", "dear");
        // letter is replaced by what moveReference returns, and that reference's path is the new
        // one in Crate.
        letter = (DocumentReference) service.moveReference(crate, letter).get(0);
        assertEquals("/Sites/demo/documentLibrary/Crate/letter.txt", service.getPath(letter).toPathString());
        assertNull(at("/Sites/demo/documentLibrary/letter.txt"));

        // paste (copy-to), save as, multi-filing
        ElementReference copy = service.copyReference(box, ProgressMonitor.NO_PROGRESS, letter).get(0);
        assertEquals("dear", read((DocumentReference) copy));
        // The first copy kept the name letter.txt, since Box was empty. A second copy into Box is
        // named "Copy of letter.txt".
        assertEquals("Copy of letter.txt", service.copyReference(box, ProgressMonitor.NO_PROGRESS, letter).get(0).getName());
        assertEquals("dear", read(service.copyReference(box, letter, "saved.txt", true, null)));
        // Filing the letter in the library as well gives it two paths; removing that filing leaves
        // only the path in Crate.
        service.addReference(library(), letter);
        assertEquals(2, service.getPaths(letter).size());
        service.removeReference(library(), letter);
        assertEquals(1, service.getPaths(letter).size());
        ElementReference link = service.createLink(box, letter);
        assertTrue(link.isLink());
        // The link's name is "Link to ", then the target's name, then ".url".
        assertEquals("Link to letter.txt.url", link.getName());

        // properties, aspects (geo position), MIME type
        letter = service.updateProperties(letter, Map.of("cm:title", "Letter"));
        // Each update returns a new reference that replaces letter. Setting cm:title also gave the
        // letter the P:cm:titled aspect checked next.
        assertEquals("Letter", service.getProperties(letter).get("cm:title"));
        assertTrue(service.hasAspect(letter, "P:cm:titled"));
        letter = service.addAspect(letter, "P:cm:geographic", Map.of("cm:latitude", 48.2, "cm:longitude", 16.37));
        assertEquals(48.2, ((Number) service.getProperty(letter, "cm:latitude")).doubleValue(), 1e-9);
        assertFalse(service.hasAspect(service.removeAspect(letter, "P:cm:geographic"), "P:cm:geographic"));
        // Changing to html also changes the name's extension, from letter.txt to letter.html, and
        // keeps the content.
        DocumentReference html = service.changeMimeType(letter, "html", "text/html");
        assertEquals("text/html", html.getMimeType());
        assertEquals("letter.html", html.getName());
        assertEquals("dear", read(html));

        // In String order upper case sorts first, giving "Copy…", "Link…", then "letter.txt" and
        // "saved.txt". letter.html itself is in Crate, not in Box.
        assertEquals(List.of("Copy of letter.txt", "Link to letter.txt.url", "letter.txt", "saved.txt"), names(service.getChildren(box)));
        // Crate still holds letter.html when it is deleted. The call answers an empty list, and
        // the folder is gone afterwards.
        assertTrue(service.delete(crate).isEmpty());
        assertNull(at("/Sites/demo/documentLibrary/Crate"));
    }

    @Test
    void marksDownloadsCancelsAndAcceptsWorkflowSteps() throws Exception {
        assertTrue(service.connect().isOnline());
        FolderReference inbox = (FolderReference) at("/Sites/demo/documentLibrary/Inbox");
        assertTrue(names(service.getChildFolders(library())).containsAll(List.of("Approved", "Inbox")));
        Marking marking = service.getMarkings().get(0);
        service.addMarking(marking, inbox);
        assertTrue(service.hasMarking(inbox, marking));
        // Inbox is the only element listed under that marking, as no other test marks anything.
        assertEquals(List.of("Inbox"), names(service.getChildren(marking, 10)));
        service.addFavorite(inbox);
        assertTrue(service.isFavorite(inbox));
        assertTrue(service.getFavorites(null, 10, FavoriteType.FOLDER).stream().anyMatch(e -> e.getName().equals("Inbox")));
        service.removeFavorite(inbox);
        assertFalse(service.isFavorite(inbox));

        DocumentReference picture = (DocumentReference) at("/Sites/demo/documentLibrary/Picture.png");
        File folder = Files.createDirectories(home.resolve("download")).toFile();
        // The first download lands under the document's own name and ImageIO can decode it. A
        // second download with RENAME_EXISTING gets "Picture (1).png". SKIP_EXISTING answers null,
        // since the name is already present.
        assertNotNull(ImageIO.read(service.downloadDocument(picture, folder, TargetOption.RENAME_EXISTING, null)));
        assertEquals("Picture (1).png", service.downloadDocument(picture, folder, TargetOption.RENAME_EXISTING, null).getName());
        assertNull(service.downloadDocument(picture, folder, TargetOption.SKIP_EXISTING, null));
        assertFalse(service.getRenditions(picture).isEmpty());

        DocumentReference welcome = (DocumentReference) at("/Sites/demo/documentLibrary/Welcome.txt");
        // The check-out is given no target folder, option or monitor; the second tree entry is the
        // working copy.
        WorkingReference working = (WorkingReference) service.checkOut(welcome, null, null, null).getTree().get(1).getReference();
        assertTrue(((DocumentReference) at("/Sites/demo/documentLibrary/Welcome.txt")).isCheckedOut());
        assertFalse(((DocumentReference) service.cancelCheckOut(working, null).getReference()).isCheckedOut());

        // send for review
        DocumentReference report = (DocumentReference) service.copyReference(library(), ProgressMonitor.NO_PROGRESS,
                at("/Sites/demo/documentLibrary/Inbox/Report.pdf")).get(0);
        // The aspect goes onto the copy in the library, so the Inbox's Report.pdf, which the
        // search test reads, stays unchanged.
        report = service.addAspect(report, "P:faw:reviewable", Map.of("faw:reviewer", "alice", "faw:review", true));
        assertEquals("alice", service.getProperty(report, "faw:reviewer"));
    }

    @Test
    void postsActivitiesWhileTheSettingIsOn() throws Exception {
        assertTrue(service.connect().isOnline());
        Setting activities = context.getBean(Settings.class).getSetting("setting.application.system.activities");
        service.delete(upload("gone.txt", "x"));
        // gone.txt is deleted while activities are on, kept.txt while they are off. The setting is
        // switched back on before the assertions, so later tests run with it on.
        activities.setValue("false");
        service.delete(upload("kept.txt", "x"));
        activities.setValue("true");
        // Activities of the demo site, filtered to file deletions; the test compares summaries by
        // the file names they contain.
        List<String> deleted = service.getUserActivities("demo", false, false, false, ActivityTypes.FILE_DELETED)
                .stream().map(UserActivity::getActivitySummary).toList();
        assertEquals(1, deleted.stream().filter(s -> s.contains("gone.txt")).count());
        assertTrue(deleted.stream().noneMatch(s -> s.contains("kept.txt")));
    }

    @Test
    void ftpRenamesWhatItMovesIntoAnotherFolder() throws Exception {
        assertTrue(service.connect().isOnline());
        service.createFolder(library(), "Sub", RenamingStrategy.NONE);
        upload("a.txt", "ftp");
        FtpDrive drive = context.getBean(FtpDrive.class);
        RemoteFile from = new RemoteFile(new ObjectPath("/Sites/demo/documentLibrary/a.txt"), drive);
        // A move into another folder under a new name: a.txt in the library becomes Sub/b.txt and
        // keeps its content.
        assertTrue(from.doesExist() && from.move(new RemoteFile(new ObjectPath("/Sites/demo/documentLibrary/Sub/b.txt"), drive)));
        assertEquals("ftp", read((DocumentReference) at("/Sites/demo/documentLibrary/Sub/b.txt")));
    }

    @Test
    void ftpLeavesAFileInPlaceWhenItsNewNameIsTakenInTheOtherFolder() throws Exception {
        assertTrue(service.connect().isOnline());
        FolderReference taken = service.createFolder(library(), "Taken", RenamingStrategy.NONE);
        service.moveReference(taken, upload("d.txt", "there"));
        upload("c.txt", "here");
        FtpDrive drive = context.getBean(FtpDrive.class);
        RemoteFile from = new RemoteFile(new ObjectPath("/Sites/demo/documentLibrary/c.txt"), drive);
        assertTrue(from.doesExist());
        // The target name is already taken in Taken, so move answers false and neither folder
        // changes: c.txt keeps its text, and Taken holds only d.txt.
        assertFalse(from.move(new RemoteFile(new ObjectPath("/Sites/demo/documentLibrary/Taken/d.txt"), drive)));
        assertEquals("here", read((DocumentReference) at("/Sites/demo/documentLibrary/c.txt")));
        assertEquals(List.of("d.txt"), names(service.getChildren(taken)));
    }

    @Test
    void ftpRefusesToChangeIntoAMissingFolder() throws Exception {
        assertTrue(service.connect().isOnline());
        RemoteFileSystemView view = new RemoteFileSystemView(context.getBean(FtpDrive.class));
        // The first change uses an absolute path. NoSuchFolder is resolved against the working
        // directory and does not exist, so the view answers false and keeps the previous
        // directory.
        assertTrue(view.changeWorkingDirectory("/Sites/demo/documentLibrary"));
        assertFalse(view.changeWorkingDirectory("NoSuchFolder"));
        assertEquals("/Sites/demo/documentLibrary", view.getWorkingDirectory().getAbsolutePath());
    }

    @Test
    void ftpStoresAFileUnderTheTypeOfItsName() throws Exception {
        assertTrue(service.connect().isOnline());
        RemoteFile file = new RemoteFile(new ObjectPath("/Sites/demo/documentLibrary/stored.pdf"), context.getBean(FtpDrive.class));
        // Written from offset 0, and the try block closes the stream before the document is looked
        // up.
        try (OutputStream out = file.createOutputStream(0)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("application/pdf", ((DocumentReference) at("/Sites/demo/documentLibrary/stored.pdf")).getMimeType());
    }
}
