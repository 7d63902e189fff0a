package at.faw.alfresco.ezuno.application.ui.pages;

/* Two groups of Pages.*/

public interface PageGroups {
	public static String ADMIN_PAGES = "admin";
	public static String USER_PAGES = "user";
}
