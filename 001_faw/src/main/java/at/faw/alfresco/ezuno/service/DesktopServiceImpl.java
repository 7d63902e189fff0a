/*
 * Carries out desktop actions for local files and mail. Opening, printing and browser calls go
 * straight to FileSupport and BrowserSupport. createMail turns a SimpleMimeMailMessage into a
 * MimeMessage through the injected JavaMailSender and writes it as message.eml in a child of the
 * temporary file container. createLink asks the user for a location in a Swing save dialog and
 * creates a symbolic link there. Failures while building or writing mail, or while creating links,
 * are rethrown as ServiceException.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.exceptions.ServiceException;
import at.faw.alfresco.ezuno.common.mail.SimpleMimeMailMessage;
import at.faw.alfresco.ezuno.common.support.BrowserSupport;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.FileSupport;
import at.faw.alfresco.ezuno.model.mail.MailToUrl;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.activation.DataSource;
import javax.mail.internet.MimeMessage;
import javax.swing.JFileChooser;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;

public class DesktopServiceImpl implements DesktopService {

    private static final Logger logger = LoggerFactory.getLogger(DesktopServiceImpl.class);
    static {
        System.setProperty("mail.mime.splitlongparameters", "false");
    }

    private FileContainer tempFileContainer;
    /**
     * If this was never injected, createMimeMessage's call fails with a NullPointerException,
     * which its catch turns into a ServiceException.
     */
    private JavaMailSender mailSender;

    @Autowired
    public void setMailSender(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    @Required
    public void setTempFileContainer(FileContainer tempFileContainer) {
        this.tempFileContainer = tempFileContainer;
    }

    protected FileContainer getTempFileContainer() {
        return tempFileContainer;
    }

    @Override
    public void printFile(File file) {
        FileSupport.printFile(file);
    }

    @Override
    public void openFile(File file) {
        FileSupport.openFile(file);
    }

    @Override
    public void openFileWith(File file) {
        FileSupport.openFileWith(file);
    }

    @Override
    public void openBrowser(String url) {
        BrowserSupport.openURL(url);
    }

    @Override
    public void openMail(MailToUrl url) {
        String urlString = url.getUrl();
        BrowserSupport.openURL(urlString);
    }

    @Override
    public File createMail(SimpleMimeMailMessage message) {
        // make sure compose is set
        message.setCompose(true);
        // The compose flag set above makes prepareMimeMessage add the draft headers, and the flag
        // stays set on the caller's message object afterwards.
        MimeMessage mail = createMimeMessage(message);

        File file = getTempFileContainer().getChildFileContainer().createFile("message.eml");
        doSaveMail(mail, file);

        return file;
    }

    protected void doSaveMail(MimeMessage message, File file) {
        // try-with-resources closes the stream even when writeTo fails; any failure, including a
        // missing directory, becomes a ServiceException.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))){
            message.writeTo(out);

        } catch (Exception e) {
            throw new ServiceException("Error writing mail message", e);
        }
    }

    protected MimeMessage createMimeMessage(SimpleMimeMailMessage message) {
        try {
            MimeMessage mimeMessage = mailSender.createMimeMessage();

            prepareMimeMessage(mimeMessage, message);

            return mimeMessage;

        } catch (Exception e) {
            throw new ServiceException("Error creating mail message", e);
        }
    }

    protected MimeMessage prepareMimeMessage(MimeMessage mimeMessage, SimpleMimeMailMessage message) throws Exception {
        // The true flag makes the message multipart, which addInline and addAttachment below
        // require.
        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);

        String from = message.getFrom();
        // From, to and subject are skipped when blank or empty, but cc, bcc and reply-to below are
        // skipped only when null, so an empty cc array is still passed to the helper.
        if (StringUtils.isNotBlank(from)){
            helper.setFrom(from);
        }

        String[] to = message.getTo();
        if (!ArrayUtils.isEmpty(to)){
            helper.setTo(to);
        }

        String subject = message.getSubject();
        if (StringUtils.isNotBlank(subject)){
            helper.setSubject(subject);
        }

        // Text is always set, as an empty string when missing, and isHtml chooses between HTML and
        // plain text content.
        helper.setText(StringUtils.trimToEmpty(message.getText()), message.isHtml());

        String[] cc = message.getCc();
        if (cc != null){
            helper.setCc(cc);
        }

        String[] bcc = message.getBcc();
        if (bcc != null){
            helper.setBcc(bcc);
        }

        String replyTo = message.getReplyTo();
        if (replyTo != null){
            helper.setReplyTo(replyTo);
        }

        Date sentDate = message.getSentDate();
        if (sentDate != null){
            helper.setSentDate(sentDate);
        }

        // Each inline part uses its data source name as its content ID, and each attachment uses
        // its data source name as its file name.
        for (DataSource inline : message.getInlines()){
            helper.addInline(inline.getName(), inline);
        }

        for (DataSource attachment : message.getAttachments()){
            helper.addAttachment(attachment.getName(), attachment);
        }

        // Headers that mark the message as an unsent draft, so a mail client that opens the saved
        // file treats it as a message to edit and send.
        if (message.isCompose()){
            mimeMessage.setHeader("X-Unsent", "1");
            mimeMessage.setHeader("X-Mozilla-Draft-Info", "internal/draft; vcard=0; receipt=0; DSN=0; uuencode=0");
            mimeMessage.setHeader("X-Uniform-Type-Identifier", "com.apple.mail-draft");
        }

        return mimeMessage;
    }

    @Override
    public File createLink( Component parent, File linkTarget, String linkName ) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile( new File(linkName) );
        // A link is created only when the save dialog is approved; cancelling, or getting no file
        // back, returns null.
        if ( fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ) {
            File file = fileChooser.getSelectedFile();
            if (file != null){
                Path link = file.toPath();

                // An existing symbolic link at the chosen path is deleted first so that it can be
                // replaced. If the delete fails it is only logged, and the create below then
                // fails. Any other existing file is left in place, so creating the link fails with
                // an IOException wrapped as ServiceException.
                if (Files.isSymbolicLink(link)){
                    try {
                        Files.delete(link);
                    } catch (IOException e) {
                        logger.error("Could not delete existing link");
                    }
                }

                return createLink(link, linkTarget.toPath(), true);
            }
        }
        return null;
    }

    /**
     * With symbolic true the link is created at exactly the given path. Otherwise link must be a
     * directory and target a regular file; Assert checks this and throws IllegalArgumentException,
     * which is not wrapped. The hard link then goes inside that directory under the target's file
     * name, so directory d and target x/report.pdf give d/report.pdf.
     */
    protected File createLink(Path link, Path target, boolean symbolic) {
        try {
            if (symbolic){
                return Files.createSymbolicLink(link, target).toFile();
            }else {
                Assert.isTrue(Files.isDirectory(link), "Link must be a directory");
                Assert.isTrue(Files.isRegularFile(target), "Target must be a file");

                return Files.createLink(link.resolve(target.getFileName()), target).toFile();
            }
        } catch (IOException e) {
            throw new ServiceException("Failed to create Link: "+e.getMessage(), e);
        }
    }
}
