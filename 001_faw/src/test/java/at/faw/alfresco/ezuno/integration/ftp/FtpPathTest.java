/*
 * Checks how FtpFileUtils.getPhysicalName turns an FTP client's file name, given a root and a
 * current directory, into a repository path that stays inside the root.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import org.junit.jupiter.api.Test;

class FtpPathTest {

	@Test
	void clientNamesResolveBelowTheRoot() {
		assertEquals(new ObjectPath("/a/c/d"), FtpFileUtils.getPhysicalName("/", "/a/b", "../c/./d", false));
		assertEquals(new ObjectPath("/x/y"), FtpFileUtils.getPhysicalName("/", "/a/b", "/x\\y", false));
		// From /a the first ".." already reaches the root, and the two further steps stay there.
		assertEquals(new ObjectPath("/"), FtpFileUtils.getPhysicalName("/", "/a", "../../..", false));
		assertEquals(new ObjectPath("/r/z"), FtpFileUtils.getPhysicalName("/r", "/r/a", "~/z", false));
		assertEquals(new ObjectPath("/r/a/b"), FtpFileUtils.getPhysicalName("/r", null, "a/b/", false));
	}

}
