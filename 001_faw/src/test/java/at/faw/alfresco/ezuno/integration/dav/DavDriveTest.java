package at.faw.alfresco.ezuno.integration.dav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.config.MapSetting;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.integration.DriveMappingTest;

import org.junit.jupiter.api.Test;

class DavDriveTest {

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
		assertEquals(new ObjectPath("/Sites/p/documentLibrary/a/b.txt"), factory.resolve(new ObjectPath("/Projects/a/b.txt")));
		assertEquals(new ObjectPath("/Other/a"), factory.resolve(new ObjectPath("/Other/a")));

		// the deepest mapped folder names the link
		assertEquals(new ObjectPath("/Projects/a/b.txt"), drive.link(new ObjectPath("/Sites/p/documentLibrary/a/b.txt")));
		assertEquals(new ObjectPath("/Plans/x"), drive.link(new ObjectPath("/Sites/p/documentLibrary/Plans/x")));
		assertNull(drive.link(new ObjectPath("/Sites/q/documentLibrary/x")));
	}

	@Test
	void officeAndShuffleFilesAreTemporary() {
		RemoteResourceFactory factory = drive().createResourceFactory();
		for (String path : new String[] { "/d/~$report.docx", "/d/~WRL0001.tmp", "/d/.DS_Store", "/d/._report.docx",
				"/d/report.docx~", "/d/backup of report.docx", "/(A Document Being Saved By TextEdit)" }) {
			assertTrue(factory.isTemporary(new ObjectPath(path)), path);
		}
		assertFalse(factory.isTemporary(new ObjectPath("/d/report.docx")));
		assertFalse(factory.isTemporary(new ObjectPath("/d/Plans 2024/~ideas.txt")));
		assertTrue(factory.isShuffle(new ObjectPath("/d/A1B2C3D4")));
		assertFalse(factory.isShuffle(new ObjectPath("/d/~$report.docx")));
	}
}
