/*
 * Stand-in: the Outlook drag-and-drop library's dropped item (not served): a named content saved to a file.
 */
package de.wim.outldd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class OutlookItem {

    private final String fileName;
    private final byte[] content;

    public OutlookItem(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public void saveContent(File file) throws IOException {
        Files.write(file.toPath(), content);
    }
}
