package at.faw.alfresco.ezuno.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import at.faw.alfresco.ezuno.common.support.TempFileContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonSupportTest {

    @Test
    void cleaningTheTempFolderKeepsFilesBehindALinkInIt(@TempDir Path dir) throws Exception {
        Path documents = Files.createDirectories(dir.resolve("documents"));
        Path report = Files.write(documents.resolve("report.txt"), "quarterly report".getBytes());
        Path temp = Files.createDirectories(dir.resolve("temp"));
        Path leftOver = Files.write(temp.resolve("download.tmp"), "old".getBytes());
        Files.createSymbolicLink(temp.resolve("documents"), documents);

        // the client's temp folder is cleaned when its container is made at start
        new TempFileContainer(temp.toFile());

        assertFalse(Files.exists(leftOver));
        assertTrue(Files.exists(report));
    }
}
