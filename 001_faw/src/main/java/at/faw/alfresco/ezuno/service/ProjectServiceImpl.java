package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the project related pages in a browser.
 */
public class ProjectServiceImpl implements ProjectService {
  private DesktopService desktopService;

  private String projectURL;
  private String projectHelpURL;
  private String projectTicketURL;

  /**
   * Sets the desktop service.
   *
   * @param desktopService
   *          The desktop service.
   */
  @Required
  public void setDesktopService(DesktopService desktopService) {
    this.desktopService = desktopService;
  }

  /**
   * Sets the project support URL.
   *
   * @param projectURL
   *          The project support URL.
   */
  @Required
  public void setProjectURL(String projectURL) {
    this.projectURL = projectURL;
  }

  /**
   * Returns the project support URL.
   *
   * @return projectURL
   *          The project support URL.
   */
  public String getProjectURL() {
    return projectURL;
  }

  /**
   * Sets the project help URL.
   *
   * @param projectHelpURL
   *          The project help URL.
   */
  @Required
  public void setProjectHelpURL(String projectHelpURL) {
    this.projectHelpURL = projectHelpURL;
  }

  /**
   * Returns the project help URL.
   *
   * @return The project help URL.
   */
  public String getProjectHelpURL() {
    return projectHelpURL;
  }

  /**
   * Sets the project ticket URL.
   *
   * @param projectTicketURL
   *          The project ticket URL.
   */
  @Required
  public void setProjectTicketURL(String projectTicketURL) {
    this.projectTicketURL = projectTicketURL;
  }

  /**
   * Returns the project ticket URL.
   *
   * @return The project ticket URL.
   */
  public String getProjectTicketURL() {
    return projectTicketURL;
  }

  @Override
  public void openProjectPageInBrowser() {
    desktopService.openBrowser(getProjectURL());
  }

  @Override
  public void openProjectTicketPageInBrowser() {
    desktopService.openBrowser(getProjectTicketURL());
  }

  @Override
  public void openProjectHelpPageInBrowser() {
    // Null page and bookmark become empty strings below, so the help template is expanded with
    // empty values.
    openProjectHelpPageInBrowser(null, null);
  }

  @Override
  public void openProjectHelpPageInBrowser(String page, String bookmark) {
    Map<String, Object> vars = new HashMap<>();
    // The bookmark variable is always the literal "#", and the caller's bookmark goes into topic.
    // The template decides where the fragment goes, and with no bookmark a bare "#" can remain.
    vars.put("page", StringUtils.trimToEmpty(page));
    vars.put("bookmark", "#");
    vars.put("topic", StringUtils.trimToEmpty(bookmark));

    // The help URL is a template; page, bookmark and topic are the only variables supplied.
    String url = StringUtil.expand(getProjectHelpURL(), vars);
    desktopService.openBrowser(url);
  }
}
