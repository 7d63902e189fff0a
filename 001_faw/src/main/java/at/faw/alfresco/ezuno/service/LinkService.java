package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.io.File;
import java.util.Map;

/**
 * Provides access to the command protocol related data.
 */
public interface LinkService {

  /**
   * Provides possible link target definitions.
   */
  enum LinkTarget {
    /**
     * In LinkServiceImpl, DETAILS resolves to the remote open URL and METADATA to the metadata
     * URL. Any other target, including null, yields null there.
     */
    DETAILS, METADATA
  }

  /**
   * Returns the URL for the given {@link ElementReference} and {@link LinkTarget}.
   *
   * @param reference  The document reference.
   * @param target     The link target.
   * @param parameters The parameters.
   * @return The URL.
   */
  public String getRemoteLink(ElementReference reference, LinkTarget target, Map<String, String> parameters);

  /**
   * Returns the command link for the given command.
   *
   * @param command    The command.
   * @param parameters The parameters.
   * @return The link.
   */
  public String getCommandLink(CommandDescriptor command, Map<String, String> parameters);

  /**
   * Returns the command link for the given command.
   *
   * @param command    The command.
   * @param parameters The parameters.
   * @return The link.
   */
  public String getCommandLink(String command, Map<String, String> parameters);

  /**
   * Tests whether the given link is a command link.
   *
   * @param link The link to test.
   * @return True if the link is a command link, otherwise false.
   */
  public boolean isCommandLink(String link);

  /**
   * Returns the command descriptor for the given link.
   *
   * @param link The command link
   * @return The command descriptor or null.
   */
  public CommandDescriptor getCommandDescriptor(String link);

  /**
   * Executes the fall back command.
   *
   * @param link The link which should be executed.
   */
  void executeLinkFallbackCommand(String link);

  /**
   * Returns a valid filename for the given name.
   *
   * @return The name.
   */
  public String getLinkFileName(String name);

  /**
   * Writes the link file for the given local file and url.
   *
   * @param file The local file.
   * @param url  The url.
   */
  public File writeLinkFile(File file, String url);

  /**
   * Reads the url from the given file.
   *
   * @param file The file.
   * @return The URL.
   */
  public String readLinkFile(File file);

  /**
   * Tests whether the given link is a browser link.
   *
   * @param link The link to test.
   * @return True if the link is a browser link, otherwise false.
   */
  public boolean isBrowserLink(String link);
}
