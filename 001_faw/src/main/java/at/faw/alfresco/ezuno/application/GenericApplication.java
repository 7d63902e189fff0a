package at.faw.alfresco.ezuno.application;

/**
 * Non-OS-specific implementation of the application.
 */
public class GenericApplication extends BaseApplication {

}
