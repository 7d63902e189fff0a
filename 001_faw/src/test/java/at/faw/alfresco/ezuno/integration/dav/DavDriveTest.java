/*
 * Tests the WebDAV drive that shows mapped repository folders as top-level folders. drive() maps
 * the project library to Projects and its Plans subfolder to Plans. The tests check path
 * resolution in both directions, which file names count as temporary or shuffle files, how root
 * children are named, and a LOCK and UNLOCK round trip against a local HTTP server. RemoteService
 * and QueryResult are proxies that answer only the calls each test needs and return null for any
 * other.
 */
package at.faw.alfresco.ezuno.integration.dav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.config.MapSetting;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.connection.ConnectionState;
import at.faw.alfresco.ezuno.integration.DriveMappingTest;
import at.faw.alfresco.ezuno.integration.dav.impl.LocalSecurityManager;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.Repository;

import io.milton.config.HttpManagerBuilder;
import io.milton.resource.Resource;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.junit.jupiter.api.Test;

class DavDriveTest {

	/**
	 * Plans lies inside the folder mapped as Projects, so linking has to choose between two
	 * mappings.
	 */
	private DavDrive drive() {
		DavDrive drive = new DavDrive();
		drive.setMapping(DriveMappingTest.mapping(new MapSetting()));
		drive.getMapping().add(new ObjectPath("/Sites/p/documentLibrary"), "Projects");
		drive.getMapping().add(new ObjectPath("/Sites/p/documentLibrary/Plans"), "Plans");
		return drive;
	}

	@Test
	void drivePathsResolveToRepositoryPathsAndBack() {
		DavDrive drive = drive();
		RemoteResourceFactory factory = drive.createResourceFactory();
		// The first segment is a drive name and is replaced by the folder it maps to.
		assertEquals(new ObjectPath("/Sites/p/documentLibrary/a/b.txt"), factory.resolve(new ObjectPath("/Projects/a/b.txt")));
		// An unknown first segment leaves the path unchanged.
		assertEquals(new ObjectPath("/Other/a"), factory.resolve(new ObjectPath("/Other/a")));

		// the deepest mapped folder names the link
		assertEquals(new ObjectPath("/Projects/a/b.txt"), drive.link(new ObjectPath("/Sites/p/documentLibrary/a/b.txt")));
		assertEquals(new ObjectPath("/Plans/x"), drive.link(new ObjectPath("/Sites/p/documentLibrary/Plans/x")));
		// A path under no mapped folder has no link.
		assertNull(drive.link(new ObjectPath("/Sites/q/documentLibrary/x")));
	}

	@Test
	void officeAndShuffleFilesAreTemporary() {
		RemoteResourceFactory factory = drive().createResourceFactory();
		// Office owner and temporary files, macOS metadata files, a trailing-tilde backup, a
		// backup copy and TextEdit's save placeholder all count as temporary.
		for (String path : new String[] { "/d/~$report.docx", "/d/~WRL0001.tmp", "/d/.DS_Store", "/d/._report.docx",
				"/d/report.docx~", "/d/backup of report.docx", "/(A Document Being Saved By TextEdit)" }) {
			assertTrue(factory.isTemporary(new ObjectPath(path)), path);
		}
		assertFalse(factory.isTemporary(new ObjectPath("/d/report.docx")));
		// A leading tilde alone is not enough: ~ideas.txt counts as a normal file.
		assertFalse(factory.isTemporary(new ObjectPath("/d/Plans 2024/~ideas.txt")));
		// An extensionless name of eight digits and capitals counts as a shuffle file, but an
		// Office owner file does not.
		assertTrue(factory.isShuffle(new ObjectPath("/d/A1B2C3D4")));
		assertFalse(factory.isShuffle(new ObjectPath("/d/~$report.docx")));
	}

	@Test
	void rootChildrenAreTheMappedFoldersUnderTheirNames() throws Exception {
		DavDrive drive = drive();
		// exists answers with a folder for any path, named documentLibrary whatever the path.
		drive.setRemoteService((RemoteService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteService.class },
				(proxy, method, args) -> method.getName().equals("exists") ? folder("documentLibrary", args[0].toString()) : null));
		RemoteResourceFactory factory = drive.createResourceFactory();
		// The child is looked up by its drive name and keeps that name, although the folder itself
		// is named documentLibrary.
		Resource projects = new RootResource(factory).child("Projects");
		assertEquals("Projects", projects.getName());
		// Behind the drive name lies the mapped repository path.
		assertEquals(new ObjectPath("/Sites/p/documentLibrary"), ((PathResource) projects).getPath());
		// an unmapped folder keeps its own name
		assertEquals("documentLibrary", factory.create(new ObjectPath("/Sites/q/documentLibrary"),
				folder("documentLibrary", "/Sites/q/documentLibrary")).getName());
	}

	@Test
	void documentsAreLockedAndUnlockedThroughTheDrive() throws Exception {
		// getConnectionState reports online as admin. exists answers with a document for .txt
		// paths and with a folder for any other path.
		RemoteService remoteService = (RemoteService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RemoteService.class },
				(proxy, method, args) -> method.getName().equals("getConnectionState") ? ConnectionState.online(new User("admin"))
						: !method.getName().equals("exists") ? null
						: args[0].toString().endsWith(".txt") ? new DocumentReference(result("a.txt", args[0].toString()), null)
						: folder("documentLibrary", args[0].toString()));
		// A Repository is built on the same service before the drive is set up; the object itself
		// is not kept.
		new Repository(remoteService);
		DavDrive drive = drive();
		drive.setRemoteService(remoteService);
		drive.setSecurityManager(new LocalSecurityManager("ezuno"));
		HttpManagerBuilder builder = drive.createBuilder(drive.createResourceFactory());
		LocalServer server = new LocalServer(builder.buildHttpManager(), builder.getHttp11ResponseHandler(), 10, 2);
		// Binding port 0 gets a free port from the system. The socket is closed before the server
		// binds that port.
		try (ServerSocket free = new ServerSocket(0)) {
			server.setHttpPort(free.getLocalPort());
		}
		server.start();
		try {
			URI uri = URI.create("http://localhost:" + server.getHttpPort() + "/Projects/a.txt");
			// An exclusive write lock requested with a DAV XML body.
			HttpResponse<String> lock = send(HttpRequest.newBuilder(uri).method("LOCK", HttpRequest.BodyPublishers.ofString(
					"<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockinfo>")));
			assertEquals(200, lock.statusCode());
			// The Lock-Token header value comes enclosed in angle brackets.
			String token = lock.headers().firstValue("Lock-Token").orElseThrow();
			// With the brackets stripped, the token must appear as the lock's href in the response
			// body.
			assertTrue(lock.body().contains("<D:href>" + token.substring(1, token.length() - 1) + "</D:href>"), lock.body());
			// A token that does not match the lock is refused with 409 Conflict.
			assertEquals(409, send(HttpRequest.newBuilder(uri).method("UNLOCK", HttpRequest.BodyPublishers.noBody())
					.header("Lock-Token", "<opaquelocktoken:other>")).statusCode());
			// The token returned by LOCK releases the lock with 204 No Content.
			assertEquals(204, send(HttpRequest.newBuilder(uri).method("UNLOCK", HttpRequest.BodyPublishers.noBody())
					.header("Lock-Token", token)).statusCode());
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// HTTP/1.1 is asked for explicitly, matching the HTTP/1.1 response handler the server was
		// built with.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static FolderReference folder(String name, String path) {
		return new FolderReference(result(name, path), null);
	}

	/**
	 * A QueryResult proxy that looks up object id, name, path and the current time as last
	 * modification by id, and returns an empty list for getProperties.
	 */
	private static QueryResult result(String name, String path) {
		Map<String, Object> values = Map.of("cmis:objectId", "id-" + name, "cmis:name", name, "cmis:path", path,
				"cmis:lastModificationDate", Calendar.getInstance());
		return (QueryResult) Proxy.newProxyInstance(QueryResult.class.getClassLoader(), new Class<?>[] { QueryResult.class },
				(proxy, method, args) -> method.getName().equals("getPropertyValueById") ? values.get(args[0])
						: method.getName().equals("getProperties") ? Collections.emptyList() : null);
	}
}
