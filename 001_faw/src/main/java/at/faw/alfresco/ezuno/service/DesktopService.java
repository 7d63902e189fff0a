/*
 * Contract for desktop-side actions: opening, printing or picking an application for local files,
 * opening browser and mail URLs, saving a mail as a file, and creating links.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.common.mail.SimpleMimeMailMessage;
import at.faw.alfresco.ezuno.model.mail.MailToUrl;

import java.awt.Component;
import java.io.File;

public interface DesktopService {

    void openFile(File file);

    void openFileWith(File file);

    void printFile(File file);

    void openBrowser(String url);

    void openMail(MailToUrl url);

    File createMail(SimpleMimeMailMessage message);

    File createLink( Component parent, File linkTarget, String linkName );

}
