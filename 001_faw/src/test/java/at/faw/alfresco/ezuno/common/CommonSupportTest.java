/*
 * Two support checks. Creating a TempFileContainer empties its folder at start without following a
 * symbolic link to a folder outside it. ImageReaderFactoryImpl must hand a PDF data source to the
 * PDF reader, whose pages are counted from 1. The PDF is built in memory with PDFBox as two pages
 * of different shape, so the page order shows in the image width.
 */
package at.faw.alfresco.ezuno.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.util.ByteArrayDataSource;

import at.faw.alfresco.ezuno.common.io.reader.image.BasicImageReaderProvider;
import at.faw.alfresco.ezuno.common.io.reader.image.ImageReader;
import at.faw.alfresco.ezuno.common.io.reader.image.ImageReaderFactoryImpl;
import at.faw.alfresco.ezuno.common.io.reader.image.PDFImageReaderProvider;
import at.faw.alfresco.ezuno.common.support.TempFileContainer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonSupportTest {

    @Test
    void cleaningTheTempFolderKeepsFilesBehindALinkInIt(@TempDir Path dir) throws Exception {
        Path documents = Files.createDirectories(dir.resolve("documents"));
        Path report = Files.write(documents.resolve("report.txt"), "quarterly report".getBytes());
        Path temp = Files.createDirectories(dir.resolve("temp"));
        Path leftOver = Files.write(temp.resolve("download.tmp"), "old".getBytes());
        // A link inside the temp folder points to a folder outside it, and the file behind the
        // link must survive the cleaning.
        Files.createSymbolicLink(temp.resolve("documents"), documents);

        // the client's temp folder is cleaned when its container is made at start
        new TempFileContainer(temp.toFile());

        assertFalse(Files.exists(leftOver));
        assertTrue(Files.exists(report));
    }

    @Test
    void theImageViewersFirstPageOfAPdfIsItsFirstPage() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // Portrait 200 by 400 points first, then landscape 400 by 200.
            document.addPage(new PDPage(new PDRectangle(200, 400)));
            document.addPage(new PDPage(new PDRectangle(400, 200)));
            document.save(pdf);
        }
        // the factory as the client's context builds it
        ImageReaderFactoryImpl factory = new ImageReaderFactoryImpl();
        // Both providers are offered, and the PDF content type of the data source has to select
        // the PDF one.
        factory.setProviders(List.of(new BasicImageReaderProvider(), new PDFImageReaderProvider()));

        try (ImageReader reader = factory.createImageReader(new ByteArrayDataSource(pdf.toByteArray(), "application/pdf"), null)) {
            // At 72 dpi one point is one pixel, so the pages come out 200 and 400 wide; page 1
            // must be the portrait page.
            BufferedImage first = reader.getImageForPage(1, 72);
            BufferedImage last = reader.getImageForPage(2, 72);

            assertEquals(200, first.getWidth());
            assertEquals(400, last.getWidth());
        }
    }
}
