package at.faw.alfresco.ezuno.service;

/**
 * Opens the project related pages in a browser.
 */
public interface ProjectService {

  /**
   * Opens the desktop project page in a browser.
   */
  public void openProjectPageInBrowser();

  /**
   * Opens the desktop project ticket page in a browser.
   */
  public void openProjectTicketPageInBrowser();

  /**
   * Opens the help for the current project.
   */
  public void openProjectHelpPageInBrowser();

  /**
   * Opens the help for the current project.
   *
   * @param page
   *          The page.
   * @param bookmark
   *          The bookmark.
   */
  public void openProjectHelpPageInBrowser(String page, String bookmark);
}
