/*
 * Builds and parses the custom command links, and reads and writes internet-shortcut link files.
 * getCommandLink writes links with the single configured protocol in the format chosen by
 * linkVersion. createCommandDescriptor accepts any of the supported protocols and both link
 * formats, so links written in either version can be read back. Remote links are delegated to the
 * injected RemoteService, and executeLinkFallbackCommand starts an external process built from a
 * configured command template. The required setters must be called before use, because the getters
 * return the raw fields.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.exceptions.ServiceException;
import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides access to the command protocol related data.
 */
public class LinkServiceImpl implements LinkService {
  public enum LinkVersion {
    V1, V2
  }

  /**
   * Link files are written as this section header followed by one URL= entry; readLinkFile looks
   * only for the entry prefix, not the header.
   */
  private static final String KEY_SECTION_INET_SHORTCUT = "[InternetShortcut]";
  private static final String KEY_ENTRY_URL = "URL=";

  private RemoteService remoteService;
  private String fileExtension;
  private String[] supportedFileExtensions;
  /**
   * Protocol used when writing links; parsing instead checks supportedLinkProtocols, which may
   * list more.
   */
  private String linkProtocol;
  private String[] supportedLinkProtocols;
  private String linkFallbackCommand;
  /**
   * V2 is used unless setLinkVersion changes it.
   */
  private LinkVersion linkVersion = LinkVersion.V2;

  /**
   * Sets the remote service.
   *
   * @param remoteService The remote service.
   */
  @Required
  public void setRemoteService(RemoteService remoteService) {
    this.remoteService = remoteService;
  }

  /**
   * Returns the remote service.
   *
   * @return The remote service.
   */
  protected RemoteService getRemoteService() {
    return remoteService;
  }

  /**
   * Sets the file extension.
   *
   * @param fileExtension The file extension.
   */
  @Required
  public void setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  /**
   * Returns the file extension.
   *
   * @return The file extension.
   */
  protected String getFileExtension() {
    return fileExtension;
  }

  /**
   * Sets the supported file extensions.
   *
   * @param supportedFileExtensions The supported file extensions.
   */
  @Required
  public void setSupportedFileExtensions(String[] supportedFileExtensions) {
    this.supportedFileExtensions = supportedFileExtensions;
  }

  /**
   * Returns the supported file extensions.
   *
   * @return The supported file extensions.
   */
  protected String[] getSupportedFileExtensions() {
    return supportedFileExtensions;
  }

  /**
   * Sets the link protocol.
   *
   * @param linkProtocol The link protocol.
   */
  @Required
  public void setLinkProtocol(String linkProtocol) {
    this.linkProtocol = linkProtocol;
  }

  /**
   * Returns the command link protocol.
   *
   * @return The command link protocol.
   */
  protected String getLinkProtocol() {
    return linkProtocol;
  }

  /**
   * Sets the supported link protocols.
   *
   * @param supportedLinkProtocols The supported link protocols.
   */
  @Required
  public void setSupportedLinkProtocols(String[] supportedLinkProtocols) {
    this.supportedLinkProtocols = supportedLinkProtocols;
  }

  /**
   * Returns the supported link protocols.
   *
   * @return The supported link protocols.
   */
  protected String[] getSupportedLinkProtocols() {
    return supportedLinkProtocols;
  }

  /**
   * Sets the fall back command.
   *
   * @param linkFallbackCommand The fall back command.
   */
  @Required
  public void setLinkFallbackCommand(String linkFallbackCommand) {
    this.linkFallbackCommand = linkFallbackCommand;
  }

  /**
   * Returns the fall back command.
   *
   * @return The fall back command.
   */
  protected String getLinkFallbackCommand() {
    return linkFallbackCommand;
  }

  /**
   * Sets the link version.
   *
   * @param linkVersion The link version.
   */
  public void setLinkVersion(LinkVersion linkVersion) {
    this.linkVersion = linkVersion;
  }

  /**
   * Returns the link version.
   *
   * @return The link version.
   */
  public LinkVersion getLinkVersion() {
    return linkVersion;
  }

  @Override
  public String getRemoteLink(ElementReference reference, LinkTarget target, Map<String, String> parameters) {
    // Any other target, including null, yields null.
    if (target == LinkTarget.DETAILS) {
      return getRemoteService().getOpenURL(reference, parameters);
    } else if (target == LinkTarget.METADATA) {
      return getRemoteService().getMetaDataURL(reference, parameters);
    }
    return null;
  }

  @Override
  public String getCommandLink(CommandDescriptor command, Map<String, String> parameters) {
    StringBuilder sb = new StringBuilder();
    String protocol = getLinkProtocol();

    if (getLinkVersion() == LinkVersion.V1) {
      sb.append(protocol);
      sb.append("://");
      sb.append("cmd");
      sb.append(":");
      sb.append(StringUtil.encodeURLSafe(command.getCommand()));
    } else if (getLinkVersion() == LinkVersion.V2) {
      sb.append(protocol);
      sb.append("://");
      sb.append("command");
      sb.append("/");
      sb.append(command.getCommandName());

      for (String arg : command.getArguments()) {
        sb.append("/");
        sb.append(StringUtil.encodeURLSafe(arg));
      }
    }
    return sb.toString();
  }

  @Override
  public String getCommandLink(String command, Map<String, String> parameters) {
    return getCommandLink(new CommandDescriptor(command), parameters);
  }

  @Override
  public boolean isCommandLink(String link) {
    // A link counts as a command link exactly when it parses into a descriptor.
    return getCommandDescriptor(link) != null;
  }

  @Override
  public CommandDescriptor getCommandDescriptor(String link) {
    CommandDescriptor descriptor = createCommandDescriptor(link);

    // Login commands are not flagged as runtime commands
    if (descriptor != null && "LOGIN".equalsIgnoreCase(descriptor.getCommandName())) {
      descriptor.setRuntime(false);
    }
    return descriptor;
  }

  /**
   * Creates the command descriptor for the given link.
   *
   * @param link The link.
   * @return The command descriptor.
   */
  protected CommandDescriptor createCommandDescriptor(String link) {
    String commandUrl = null;

    // The first supported protocol whose 'protocol:' prefix matches wins, so order matters when
    // one protocol is a prefix of another. The '//' after the colon is optional.
    for (String protocol : getSupportedLinkProtocols()) {
      String schema = protocol + ":";

      if (StringUtils.startsWith(link, schema)) {
        commandUrl = StringUtils.substringAfter(link, schema);
        commandUrl = StringUtils.removeStart(commandUrl, "//");
        break;
      }
    }

    if (commandUrl == null) {
      return null;
    }

    // A cmd: link holds one encoded command string; if decoding gives null, no descriptor is made.
    if (commandUrl.startsWith("cmd:")) {
      commandUrl = StringUtils.substringAfter(commandUrl, "cmd:");

      String command = StringUtil.decodeURLSafe(commandUrl);

      return command != null ? new CommandDescriptor(command) : null;
    } else if (commandUrl.startsWith("command")) {
      commandUrl = StringUtils.substringAfter(commandUrl, "command");

      String segs[] = StringUtils.split(commandUrl, "/");

      for (int i = 0; i < segs.length; i++) {
        segs[i] = StringUtil.decodeURLSafe(segs[i]);
      }
      return new CommandDescriptor(segs);
    }
    // A link with a supported protocol that uses neither form is not a command link.
    return null;
  }

  @Override
  public void executeLinkFallbackCommand(String link) {
    String fallBack = getLinkFallbackCommand();

    if (!StringUtils.isBlank(link) && !StringUtils.isBlank(fallBack)) {
      // The fallback is split on whitespace, and each token is used as a format string with the
      // link as its argument. For example, "open %s" becomes the two arguments open and the link;
      // tokens without a specifier stay unchanged.
      String[] args = StringUtils.split(fallBack);

      for (int i = 0; i < args.length; i++) {
        // A token with any other % sequence can make String.format throw here, outside the try
        // block, so that error is not wrapped in a ServiceException.
        args[i] = String.format(args[i], link);
      }
      String command = StringUtils.join(args, " ");

      try {
        // The array form of exec passes the link as one argument even when it contains spaces; the
        // joined string is used only in the error message.
        Runtime.getRuntime().exec(args);
      } catch (Exception e) {
        throw new ServiceException("Error executing command " + command, e);
      }
    }
  }

  @Override
  public String getLinkFileName(String name) {
    // If the name already ends with the configured extension in any letter case, it is kept;
    // otherwise the extension is appended. With extension url, report becomes report.url and a.URL
    // stays as it is.
    String extension = FilenameUtils.getExtension(name);

    if (StringUtils.equalsAnyIgnoreCase(getFileExtension(), extension)) {
      return name;
    }
    return new StringBuilder(name).append(".").append(getFileExtension()).toString();
  }

  @Override
  public File writeLinkFile(File file, String url) {
    StringBuilder builder = new StringBuilder();

    builder.append(KEY_SECTION_INET_SHORTCUT);
    builder.append("\n");
    builder.append(KEY_ENTRY_URL);
    builder.append(url);

    try {
      // The file is written in the platform default charset, replacing any existing content.
      FileUtils.write(file, builder.toString(), Charset.defaultCharset());
      return file;
    } catch (IOException ex) {
      throw new ServiceException("Failed to write link file", ex);
    }
  }

  @Override
  public String readLinkFile(File file) {
    try {
      String extension = FilenameUtils.getExtension(file.getName());

      // Only files whose extension matches a supported one, ignoring case, are opened; any other
      // file gives null without being read.
      for (String supportedExtension : getSupportedFileExtensions()) {
        if (StringUtils.equalsIgnoreCase(supportedExtension, extension)) {
          List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());

          for (String line : lines) {
            // The first line containing URL= with non-blank text after it supplies the result; the
            // prefix may appear anywhere in the line.
            String url = StringUtils.substringAfter(line, KEY_ENTRY_URL);

            if (StringUtils.isNotBlank(url)) {
              return url;
            }
          }
          return null;
        }
      }
      return null;
    } catch (IOException e) {
      throw new ServiceException("Failed to read link file", e);
    }
  }

  @Override
  public boolean isBrowserLink(String link) {
    try {
      // An unknown protocol or a null link makes the URL constructor throw, and bad syntax makes
      // toURI throw; all of these count as not a browser link.
      URI uri = new URL(link).toURI();
      String scheme = uri.getScheme();

      return StringUtils.equalsAnyIgnoreCase(scheme, "http", "https", "file");
    } catch (Exception e) {
      return false;
    }
  }
}
